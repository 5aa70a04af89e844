package app.widget;

import java.util.List;

public abstract class ListHelper {
	/**
	 * Returns a three-element list in argument order, built by List.of.
	 */
	public static List listOf(Object arg1, Object arg2, Object arg3) {
		return List.of(new Object[]{arg1, arg2, arg3});
	}
}
