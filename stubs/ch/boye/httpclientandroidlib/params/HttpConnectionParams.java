// Stand-in for the httpclientandroidlib class of the same name: the connect and read timeouts
// (milliseconds, 0 = none) that the clients give java.net.
package ch.boye.httpclientandroidlib.params;

public final class HttpConnectionParams {
    private HttpConnectionParams() {
    }

    public static void setConnectionTimeout(BasicHttpParams params, int timeout) {
        params.setParameter("http.connection.timeout", timeout);
    }

    public static void setSoTimeout(BasicHttpParams params, int timeout) {
        params.setParameter("http.socket.timeout", timeout);
    }

    public static int getConnectionTimeout(BasicHttpParams params) {
        Object timeout = params.getParameter("http.connection.timeout");
        return timeout == null ? 0 : (Integer) timeout;
    }

    public static int getSoTimeout(BasicHttpParams params) {
        Object timeout = params.getParameter("http.socket.timeout");
        return timeout == null ? 0 : (Integer) timeout;
    }
}
