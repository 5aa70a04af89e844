// Stand-in for the httpclientandroidlib class of the same name: a string body in the library's
// default form (ISO-8859-1, text/plain unless the request sets its own Content-Type).
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringEntity implements HttpEntity {
    private final byte[] content;

    public StringEntity(String string) {
        content = string.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public String getContentType() {
        return "text/plain; charset=ISO-8859-1";
    }
}
