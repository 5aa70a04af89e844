/*
 * A checked exception built with a message, so callers must declare or catch it.
 */
package app.network;

public class TooManyRequestsException extends Exception {

	public TooManyRequestsException(String message) {
		super(message);
	}
}
