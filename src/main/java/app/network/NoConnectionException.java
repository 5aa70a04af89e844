/*
 * A checked exception whose only constructor requires a message string.
 */
package app.network;

public class NoConnectionException extends Exception {

	public NoConnectionException(String message) {
		super(message);
	}
}
