/*
 * An unchecked exception with a message, so it can pass through methods that do not declare it.
 */
package app.network;

public class UnauthorizedException extends RuntimeException {

	public UnauthorizedException(String message) {
		super(message);
	}
}
