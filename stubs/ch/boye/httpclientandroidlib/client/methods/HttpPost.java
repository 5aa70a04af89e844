// Stand-in for the httpclientandroidlib class of the same name: only the members this app calls.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

public class HttpPost extends HttpRequestBase {
    public HttpPost(String uri) {
        super("POST", uri);
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }
}
