/*
 * A checked exception that carries no message and no cause.
 */
package app.network;

/**
 * Has only the implicit no-argument constructor, so callers cannot attach text.
 */
public class InvalidResponseException extends Exception {
}
