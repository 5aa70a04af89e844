// Stand-in for the httpclientandroidlib class of the same name: only the members this app calls.
// The stand-in clients keep no connection pool, so nothing waits on this timeout.
package ch.boye.httpclientandroidlib.conn.params;

import ch.boye.httpclientandroidlib.params.BasicHttpParams;

public final class ConnManagerParams {
    private ConnManagerParams() {
    }

    public static void setTimeout(BasicHttpParams params, long timeout) {
        params.setParameter("http.conn-manager.timeout", timeout);
    }
}
