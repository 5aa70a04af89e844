/*
 * Sends an HTTP GET with up to three attempts and returns the UTF-8 body of the first 200
 * response. Each attempt builds a fresh client and request, checks connectivity, and adds the
 * caller's headers followed by fixed client headers. It then runs the request through a
 * decompressing wrapper under a 30-second abort timer. A 401, a 429 or no connection ends the call
 * at once. Any other failure is retried, and after three failures the method throws
 * InvalidResponseException or RetriesExhaustedException.
 */
package app.http;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DecompressingHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import app.imageloader.ConnectivityChecker;
import app.imageloader.XboxUtils;

import app.net.ConnectionAbortTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.http.HttpHeader;

import app.network.InvalidResponseException;
import app.network.NoConnectionException;
import app.network.RetriesExhaustedException;
import app.network.TooManyRequestsException;
import app.network.UnauthorizedException;

public class HttpGetClient {
	
	public String executeGet (final Context ctx, String urlString, List<HttpHeader> headers, boolean isSessionRequired) {		
		try {
			boolean isExceptionInCall = false;		
			// Once any attempt gets a status other than 200, 401 or 429, this stays true, so a
			// later network error cannot change which exception ends the call.
			boolean isInvalidResponseInCall = false;	
			boolean isThereAnyException = false;
			String result = "";
			int retries  = 0;
			
			
			
			// An attempt that returns or rethrows leaves the loop, so reaching the end of the body
			// always means that attempt failed.
			while (retries <3){
				
				HttpClient client = new DefaultHttpClient();		
				BasicHttpResponse response;	
				HttpEntity entity = null;		
				
				HttpGet httpGet = new HttpGet(urlString);		
				Timer timerAbort = null;	
							
				try {				
					if (!ConnectivityChecker.isConnected(ctx)){					
						throw new NoConnectionException ("No data connection");
					}

					XboxUtils.writeDebugLog(ctx, urlString);		
			       
					if (headers != null){					
						for (HttpHeader header:headers){
							
							httpGet.addHeader(header.name, header.value);
							// The Authorization value is logged as *** and all other header values
							// are logged as given.
							XboxUtils.writeDebugLog(ctx, header.name+":"+("Authorization".equalsIgnoreCase(header.name) ? "***" : header.value));	
						}
					}				


					 httpGet.addHeader("User-Agent", "XboxServicesAPI/2016.06.0.0");
					 httpGet.addHeader("X-UserAgent", "Android.AndroidPhone");
					 httpGet.addHeader("Content-Type", "application/json");
					 


					 HttpClient decompressingClient = new DecompressingHttpClient(client);
											
					 timerAbort = new Timer(); 
					 // The timer is cancelled right after execute returns, or in the generic catch
					 // if execute throws, so the abort task runs only for a request that takes
					 // longer than 30 seconds.
					 timerAbort.schedule(new ConnectionAbortTask(ctx, httpGet, "GetHTTP"), 30000);
					 response = (BasicHttpResponse) decompressingClient.execute(httpGet);			
						
					 timerAbort.cancel();
					
					 
					 
						if ((response.getStatusLine().getStatusCode() == 200)){//OK
							entity = response.getEntity();	
													
							// The finally block still runs after this return, consuming the entity
							// and shutting down the connection manager.
							return EntityUtils.toString(entity, "UTF-8");
													
						}else{
							
							System.err.println(response.toString());
							if (response.getStatusLine().getStatusCode() == 401){
								throw new UnauthorizedException(response.toString());	
							}else if (response.getStatusLine().getStatusCode() == 429){
								throw new TooManyRequestsException(response.toString());	
							}else{
								isInvalidResponseInCall = true;
								isExceptionInCall = true;
								throw new Exception ("Not valid response");
								
							}
							
							
						}	
				}catch (UnauthorizedException e1){				
					// These three types are rethrown at once and are never retried, while the
					// finally block still releases the client.
					throw e1;		
				}catch (NoConnectionException e2) {
					
					throw e2;
					
				}catch (TooManyRequestsException e3) {
					
					throw e3;
					
				}catch (Exception e4) {	
					isExceptionInCall = true;
					if (timerAbort != null){
						timerAbort.cancel();	 
					}									
					e4.printStackTrace();
				}finally{
					
					try {
						if (entity != null)
							EntityUtils.consume(entity);
					} catch (IOException e2) {}
					if (client.getConnectionManager() != null){
						client.getConnectionManager().shutdown();
					}
				}
				
				retries++;
				isThereAnyException = true;
				
				
			}
			
			if (isExceptionInCall){
				if (isInvalidResponseInCall){
					throw new InvalidResponseException();
				}
							
			}
			

			if (isThereAnyException){
				throw new RetriesExhaustedException();
			}			
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	// Lets checked exceptions pass through without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so no throws clause is needed, and
		// the erased cast rethrows the original Throwable unchanged.
		throw (T) thrown;
	}
	
}
