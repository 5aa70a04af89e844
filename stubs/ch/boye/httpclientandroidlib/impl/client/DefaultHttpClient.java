// Stand-in for the httpclientandroidlib class of the same name: only the members this app calls.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.params.BasicHttpParams;

public class DefaultHttpClient extends AbstractHttpClient {
    public DefaultHttpClient() {
        this(new BasicHttpParams());
    }

    public DefaultHttpClient(BasicHttpParams params) {
        super(params);
    }
}
