// Stand-in for the httpclientandroidlib class of the same name: only the members this app calls.
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.StatusLine;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BasicHttpResponse {
    private final StatusLine statusLine;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private HttpEntity entity;

    public BasicHttpResponse(StatusLine statusLine, Map<String, List<String>> headers, HttpEntity entity) {
        this.statusLine = statusLine;
        headers.forEach((name, values) -> {
            if (name != null) {
                this.headers.put(name, values);
            }
        });
        this.entity = entity;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    /** The first value of the named header, or null. */
    public String getFirstHeaderValue(String name) {
        // This lookup is not a library method: the library's response offers getFirstHeader, which
        // returns a Header object whose value is read with getValue.
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String toString() {
        return statusLine + " " + headers;
    }
}
