/*
 * Builds a ping URL with each map entry as a query parameter and sends it through UrlSender on its
 * own thread.
 */
package app.tracking;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

/**
 * Sends the given parameters as query parameters of a ping URL on the Google ad server.
 */
final class BeaconSender extends Thread {
  final Map params;
  
  BeaconSender(Tracker tracker, Map parameters) {
    super();
    
    this.params = parameters;
  }
  
  @Override
  public final void run() {
    Uri uri = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon().build();
    
    Uri.Builder uriBuilder = uri.buildUpon();
    Iterator<String> iterator = params.keySet().iterator();

    while (iterator.hasNext()) {
      String key = iterator.next();
      // Each value must be a String, or the cast throws, and appendQueryParameter encodes both key
      // and value.
      String value = (String)params.get(key);
      uriBuilder.appendQueryParameter(key, value);      
    }

    uri = uriBuilder.build();
    String uriString = uri.toString();
    
    UrlSender.send(uriString);
  }
}
