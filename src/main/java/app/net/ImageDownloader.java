/*
 * Downloads a URL's body as a byte array over HTTP GET and returns null on failure instead of
 * throwing. Each call builds its own client with 10-second connect and read timeouts and schedules
 * a ConnectionAbortTask on a fresh Timer as a 15-second backstop. The client's connection manager
 * is shut down in the finally block. On some failures the method calls itself again with a
 * shortened URL and returns that call's result.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.conn.params.ConnManagerParams;
import ch.boye.httpclientandroidlib.impl.client.AbstractHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import app.imageloader.ConnectivityChecker;
import app.imageloader.XboxUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Timer;

public class ImageDownloader {
    /**
     * The flag argument is only passed on to the recursive calls. A null or empty url returns null
     * before anything is logged.
     */
    public byte[] downloadBytes(Context context, String url, boolean flag) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!url.toUpperCase().startsWith("HTTP")) {
            url = "http:" + url;
        }
        XboxUtils.writeDebugLog(context, new Date().toLocaleString() + " Get Image " + url);
        AbstractHttpClient httpClient = null;
        HttpEntity entity = null;
        Timer timer = null;
        try {
            // A missing connection is thrown so it takes the same catch path as other failures and
            // yields null.
            if (!ConnectivityChecker.isConnected(context)) {
                throw new Exception("No data connection");
            }
            HttpGet request = new HttpGet(url);
            request.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.3) Gecko/20090824 Firefox/3.5.3");
            request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            request.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            ConnManagerParams.setTimeout(httpParams, 10500L);
            httpClient = new DefaultHttpClient(httpParams);
            timer = new Timer();
            // aborts the request if it is still running after 15 seconds
            timer.schedule(new ConnectionAbortTask(context, request, "Bitmap"), 15000L);
            BasicHttpResponse httpResp = (BasicHttpResponse) httpClient.execute(request);
            // Cancelling the timer as soon as execute returns keeps the abort task from firing
            // while the body is still being read.
            timer.cancel();
            if (httpResp.getStatusLine().getStatusCode() != 200) {
                XboxUtils.writeDebugLog(context, new Date().toLocaleString() + "Response not OK " + httpResp.getStatusLine().getStatusCode() + ":" + url);
                // on 400/500, retry with the URL cut off at the first '&'
                if ((httpResp.getStatusLine().getStatusCode() == 400 || httpResp.getStatusLine().getStatusCode() == 500) && url.contains("&")) {
                    String shortUrl = url.substring(0, url.indexOf("&"));
                    if (!shortUrl.equalsIgnoreCase(url)) {
                        return downloadBytes(context, shortUrl, flag);
                    }
                }
                // Any other non-200 status, or a 400/500 with no '&' in the URL, lands in the
                // catch block and returns null.
                throw new Exception("Not valid response");
            }
            entity = httpResp.getEntity();
            return EntityUtils.toByteArray(entity);
        } catch (Exception e) {
            // The timer is still scheduled if execute threw, so it is cancelled here as well.
            if (timer != null) {
                timer.cancel();
            }
            XboxUtils.writeDebugLog(context, new Date().toLocaleString() + "Exception " + e.getMessage());
            XboxUtils.writeDebugLog(context, new Date().toLocaleString() + url);
            e.printStackTrace();
            // on timeout, retry with the URL cut off before "&format="
            if (e instanceof SocketTimeoutException && url.contains("&format=")) {
                String shortUrl = url.substring(0, url.indexOf("&format="));
                if (!shortUrl.equalsIgnoreCase(url)) {
                    return downloadBytes(context, shortUrl, flag);
                }
            }
            return null;
        } finally {
            // The finally block also runs after a recursive return, so each level consumes its own
            // entity and shuts down its own client.
            if (entity != null) {
                try {
                    EntityUtils.consume(entity);
                } catch (IOException ignored) {
                }
            }
            if (httpClient != null && httpClient.getConnectionManager() != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    public ImageDownloader() {
    }
}
