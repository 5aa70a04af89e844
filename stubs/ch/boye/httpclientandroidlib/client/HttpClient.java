// Stand-in for the httpclientandroidlib interface of the same name: only the members this app calls.
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;

import java.io.IOException;

public interface HttpClient {
    BasicHttpResponse execute(HttpRequestBase request) throws IOException;

    ClientConnectionManager getConnectionManager();
}
