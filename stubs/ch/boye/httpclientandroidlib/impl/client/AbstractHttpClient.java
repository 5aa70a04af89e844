// Stand-in for the httpclientandroidlib class of the same name: runs each request on its own
// java.net.HttpURLConnection.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractHttpClient implements HttpClient {
    private final BasicHttpParams params;
    private final List<HttpURLConnection> connections = new ArrayList<>();

    AbstractHttpClient(BasicHttpParams params) {
        this.params = params;
    }

    /** Any status is a response; error statuses carry their error body. */
    @Override
    public BasicHttpResponse execute(HttpRequestBase request) throws IOException {
        HttpURLConnection connection = request.open(HttpConnectionParams.getConnectionTimeout(params),
                HttpConnectionParams.getSoTimeout(params));
        connections.add(connection);
        int status = connection.getResponseCode();
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        InputStream content = body != null ? body : InputStream.nullInputStream();
        // Unlike the library, which leaves the entity null when a response can carry no body (a
        // 204, or the reply to a HEAD), this stub always gives an entity, empty in that case.
        return new BasicHttpResponse(new StatusLine(status, connection.getHeaderField(0)),
                connection.getHeaderFields(), () -> content);
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return () -> connections.forEach(HttpURLConnection::disconnect);
    }
}
