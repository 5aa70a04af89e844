package app.widget;

import util.ListFactory;

import java.util.List;

public abstract class ListHelper {
	/**
	 * Returns a three-element list in argument order, built by ListFactory.ofArray.
	 */
	public static List listOf(Object arg1, Object arg2, Object arg3) {
		return ListFactory.ofArray(new Object[]{arg1, arg2, arg3});
	}
}
