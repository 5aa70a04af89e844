// Stand-in for the httpclientandroidlib class of the same name: only the members this app calls.
package ch.boye.httpclientandroidlib.util;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

public final class EntityUtils {
    private EntityUtils() {
    }

    public static byte[] toByteArray(HttpEntity entity) throws IOException {
        try (InputStream in = entity.getContent()) {
            return in.readAllBytes();
        }
    }

    public static String toString(HttpEntity entity, String charset) throws IOException {
        return new String(toByteArray(entity), charset);
    }

    /** Closes the body's stream. */
    public static void consume(HttpEntity entity) throws IOException {
        entity.getContent().close();
    }
}
