// Stand-in for the httpclientandroidlib class of the same name: asks for gzip or deflate and
// decodes the response body accordingly.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class DecompressingHttpClient implements HttpClient {
    private final HttpClient backend;

    public DecompressingHttpClient(HttpClient backend) {
        this.backend = backend;
    }

    @Override
    public BasicHttpResponse execute(HttpRequestBase request) throws IOException {
        request.addHeader("Accept-Encoding", "gzip,deflate");
        BasicHttpResponse response = backend.execute(request);
        String encoding = response.getFirstHeaderValue("Content-Encoding");
        boolean gzip = "gzip".equalsIgnoreCase(encoding);
        if (gzip || "deflate".equalsIgnoreCase(encoding)) {
            HttpEntity encoded = response.getEntity();
            // The library's decoding also removes the Content-Encoding, Content-Length and
            // Content-MD5 headers from the response; this stub keeps every header as received.
            response.setEntity(new HttpEntity() {
                private InputStream content;

                @Override
                public InputStream getContent() throws IOException {
                    if (content == null) {
                        content = gzip ? new GZIPInputStream(encoded.getContent())
                                : new InflaterInputStream(encoded.getContent());
                    }
                    return content;
                }
            });
        }
        return response;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return backend.getConnectionManager();
    }
}
