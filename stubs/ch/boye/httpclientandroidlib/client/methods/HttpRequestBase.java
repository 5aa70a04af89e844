// Stand-in for the httpclientandroidlib class of the same name: only the members this app calls, over java.net.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpRequestBase {
    private final String method;
    private final String uri;
    private final List<String[]> headers = new ArrayList<>();
    HttpEntity entity;
    private volatile HttpURLConnection connection;
    private volatile boolean aborted;

    HttpRequestBase(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] {name, value});
    }

    public void setHeader(String name, String value) {
        headers.removeIf(header -> header[0].equalsIgnoreCase(name));
        addHeader(name, value);
    }

    /** Ends the request: a running execute fails with an IOException, a later one at once. */
    public void abort() {
        aborted = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    /** Used by the clients: opens the connection and sends the method, headers and body. */
    public HttpURLConnection open(int connectTimeout, int soTimeout) throws IOException {
        HttpURLConnection current = (HttpURLConnection) new URL(uri).openConnection();
        connection = current;
        if (aborted) {
            throw new IOException("Request aborted");
        }
        current.setRequestMethod(method);
        current.setConnectTimeout(connectTimeout);
        current.setReadTimeout(soTimeout);
        for (String[] header : headers) {
            current.addRequestProperty(header[0], header[1]);
        }
        if (entity != null) {
            if (entity.getContentType() != null && current.getRequestProperty("Content-Type") == null) {
                current.setRequestProperty("Content-Type", entity.getContentType());
            }
            current.setDoOutput(true);
            try (InputStream in = entity.getContent(); OutputStream out = current.getOutputStream()) {
                in.transferTo(out);
            }
        }
        return current;
    }
}
