// Stand-in for the httpclientandroidlib interface of the same name: only the members this app calls.
package ch.boye.httpclientandroidlib.conn;

public interface ClientConnectionManager {
    /** Closes every connection the client opened. */
    void shutdown();
}
