/*
 * A checked exception with no message, built only through the default constructor.
 */
package app.network;

public class RetriesExhaustedException extends Exception {
}
