// Stand-in for the httpclientandroidlib class of the same name: a string body in the given
// charset, by default ISO-8859-1 (text/plain unless the request sets its own Content-Type).
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StringEntity implements HttpEntity {
    private final byte[] content;
    private final String charset;

    public StringEntity(String string) {
        this(string, "ISO-8859-1");
    }

    public StringEntity(String string, String charset) {
        this.content = string.getBytes(Charset.forName(charset));
        this.charset = charset;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public String getContentType() {
        return "text/plain; charset=" + charset;
    }
}
