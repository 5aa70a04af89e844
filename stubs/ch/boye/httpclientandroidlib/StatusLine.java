// Stand-in for the httpclientandroidlib class of the same name: the status of a response.
package ch.boye.httpclientandroidlib;

public class StatusLine {
    private final int statusCode;
    private final String text;

    /** text is the status line as received ("HTTP/1.1 200 OK"), or null. */
    public StatusLine(int statusCode, String text) {
        this.statusCode = statusCode;
        this.text = text != null ? text : String.valueOf(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return text;
    }
}
