/*
 * Sends an HTTP POST carrying a string body with up to three attempts and returns the UTF-8 body
 * of the first 200 response. executePost adds fixed client headers after the caller's headers,
 * while executePostRaw sends only the caller's headers. Apart from that, the two methods share the
 * same flow: a connectivity check, debug logging, a decompressing client, a 30-second abort timer
 * and cleanup in finally. A 401 or no connection ends the call at once. Every other outcome, a 429
 * included, counts as a failed attempt, and after the third one the method throws
 * InvalidResponseException if any attempt got a bad status, or RetriesExhaustedException
 * otherwise.
 */
package app.http;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.StringEntity;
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
import app.network.UnauthorizedException;

public class HttpPostClient {

	public String executePost (final Context ctx, String url, List<HttpHeader> headers, String data, boolean isSessionRequired) {
		try {
			
			// After the loop this flag is always true, because every failed attempt sets it at the
			// end of the loop body.
			boolean isExceptionInCall = false;	
			String result = "";
			int retries  = 0;
			boolean isInvalidResponseInCall = false;	
			
			// One entity is built from data before the loop and set on each attempt's request. It
			// uses the library's default content type and UTF-8.
			StringEntity requestEntity = new StringEntity(data, "UTF-8");
			
						
			
			
			while (retries <3){
				
				// A new client is built for each attempt because the finally block shuts down its
				// connection manager, which leaves the client unusable for the next attempt.
				HttpClient client = new DefaultHttpClient();
				
				BasicHttpResponse response;	
				HttpEntity entity = null;		
				
				HttpPost httpPost = new HttpPost(url);		
				Timer timerAbort = null;	
							
				try {				
					if (!ConnectivityChecker.isConnected(ctx)){					
						throw new NoConnectionException ("No data connection");
					}

					XboxUtils.writeDebugLog(ctx, url);		
			       
					if (headers != null){					
						for (HttpHeader header:headers){
							
							httpPost.addHeader(header.name, header.value);
							// The Authorization value is masked as *** in the debug log, while the
							// body is logged in full two lines below.
							XboxUtils.writeDebugLog(ctx, header.name+":"+("Authorization".equalsIgnoreCase(header.name) ? "***" : header.value));	
						}
					}
					 
					 httpPost.addHeader("User-Agent", "XboxServicesAPI/2016.06.0.0");
					 httpPost.addHeader("X-ClientCorrelationId", "3422985001656178887");
					 httpPost.addHeader("X-UserAgent", "Android.AndroidPhone");
					 httpPost.addHeader("Content-Type", "application/json");
					 

					XboxUtils.writeDebugLog(ctx, data);		
					// The same request entity is attached on every attempt. A StringEntity keeps
					// its bytes in memory and is repeatable, so a retry sends the identical body.
					httpPost.setEntity(requestEntity);

					HttpClient decompressingClient = new DecompressingHttpClient(client);
											
					 timerAbort = new Timer(); 
					 timerAbort.schedule(new ConnectionAbortTask(ctx, httpPost, "PostHTTP"), 30000);
					 // If the timer task fires first, execute ends in an exception, which lands in
					 // the generic catch and counts as a failed attempt.
					 response = (BasicHttpResponse) decompressingClient.execute(httpPost);			
						
					 timerAbort.cancel();
					
					 
						if ((response.getStatusLine().getStatusCode() == 200)){//OK
							entity = response.getEntity();	
													
							return EntityUtils.toString(entity, "UTF-8");
													
						}else{
							
							System.err.println(response.toString());
							// This method has no separate 429 branch, so throttling responses go
							// the invalid-response path and are retried.
							if (response.getStatusLine().getStatusCode() == 401){
								throw new UnauthorizedException(response.toString());	
							}else{
								isInvalidResponseInCall = true;
								isExceptionInCall = true;
								throw new Exception ("Not valid response");
								
							}
							
							
						}	
				}catch (UnauthorizedException e1){				
					// UnauthorizedException and NoConnectionException escape the loop without
					// retry, and the finally block still consumes the entity and shuts down the
					// connection manager.
					throw e1;		
				}catch (NoConnectionException e2) {
					
					throw e2;
					
				}catch (Exception e3) {	
					// This catch also receives the "Not valid response" exception thrown above, so
					// a bad status uses up one attempt and then the loop tries again.
					isExceptionInCall = true;
					if (timerAbort != null){
						timerAbort.cancel();	 
					}									
					e3.printStackTrace();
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
				isExceptionInCall = true;
				
				
			}
			
			// The first matching check wins. For example, if attempt one gets a 500 and attempts
			// two and three time out, InvalidResponseException is thrown rather than
			// RetriesExhaustedException.
			if (isExceptionInCall){
				if (isInvalidResponseInCall){
					throw new InvalidResponseException();
				}
							
			}
			

			if (isExceptionInCall){
				throw new RetriesExhaustedException();
			}			
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	
	
	/**
	 * Works like executePost, but adds none of the fixed User-Agent, correlation or Content-Type
	 * headers. The request therefore carries only the caller's headers plus whatever the library
	 * adds.
	 */
	public String executePostRaw (final Context ctx, String url, List<HttpHeader> headers, String data, boolean isSessionRequired) {
		try {
			
			boolean isExceptionInCall = false;	
			String result = "";
			int retries  = 0;
			boolean isInvalidResponseInCall = false;	
			
			StringEntity requestEntity = new StringEntity(data, "UTF-8");
			
						
			
			
			while (retries <3){
				
				HttpClient client = new DefaultHttpClient();
				
				BasicHttpResponse response;	
				HttpEntity entity = null;		
				
				HttpPost httpPost = new HttpPost(url);		
				Timer timerAbort = null;	
							
				try {				
					if (!ConnectivityChecker.isConnected(ctx)){					
						throw new NoConnectionException ("No data connection");
					}

					XboxUtils.writeDebugLog(ctx, url);		
			       
					if (headers != null){					
						for (HttpHeader header:headers){
							
							httpPost.addHeader(header.name, header.value);
							XboxUtils.writeDebugLog(ctx, header.name+":"+("Authorization".equalsIgnoreCase(header.name) ? "***" : header.value));	
						}
					}
					 
					

					XboxUtils.writeDebugLog(ctx, data);		
					httpPost.setEntity(requestEntity);

					HttpClient decompressingClient = new DecompressingHttpClient(client);
											
					 timerAbort = new Timer(); 
					 timerAbort.schedule(new ConnectionAbortTask(ctx, httpPost, "PostHTTP"), 30000);
					 response = (BasicHttpResponse) decompressingClient.execute(httpPost);			
						
					 timerAbort.cancel();
					
					 
						if ((response.getStatusLine().getStatusCode() == 200)){//OK
							entity = response.getEntity();	
													
							return EntityUtils.toString(entity, "UTF-8");
													
						}else{
							
							System.err.println(response.toString());
							if (response.getStatusLine().getStatusCode() == 401){
								throw new UnauthorizedException(response.toString());	
							}else{
								isInvalidResponseInCall = true;
								isExceptionInCall = true;
								throw new Exception ("Not valid response ");
								
							}
							
							
						}	
				}catch (UnauthorizedException e1){				
					throw e1;		
				}catch (NoConnectionException e2) {
					
					throw e2;
					
				}catch (Exception e3) {	
					isExceptionInCall = true;
					if (timerAbort != null){
						timerAbort.cancel();	 
					}									
					e3.printStackTrace();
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
				isExceptionInCall = true;
				
				
			}
			
			if (isExceptionInCall){
				if (isInvalidResponseInCall){
					throw new InvalidResponseException();
				}
							
			}
			

			if (isExceptionInCall){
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
		// The unchecked cast is erased at runtime. Whatever was caught in the outer catch is
		// rethrown with its original type, checked or not.
		throw (T) thrown;
	}
	
}
