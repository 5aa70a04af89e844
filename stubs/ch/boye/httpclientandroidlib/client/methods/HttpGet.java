// Stand-in for the httpclientandroidlib class of the same name: only the members this app calls.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends HttpRequestBase {
    public HttpGet(String uri) {
        super("GET", uri);
    }
}
