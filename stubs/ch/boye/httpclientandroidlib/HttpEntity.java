// Stand-in for the httpclientandroidlib interface of the same name: a request or response body.
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {
    InputStream getContent() throws IOException;

    /** The Content-Type a request body is sent with, or null. */
    default String getContentType() {
        return null;
    }
}
