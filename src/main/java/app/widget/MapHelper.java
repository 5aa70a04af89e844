package app.widget;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapHelper {
	/**
	 * Builds a map with two entries, arg1 to arg2 and arg3 to arg4, through Map.ofEntries.
	 */
	public static java.util.Map mapOf(Object arg1, Object arg2, Object arg3, Object arg4) {
		return Map.ofEntries(new java.util.Map.Entry[]{
			new java.util.AbstractMap.SimpleEntry(arg1, arg2), 
			new java.util.AbstractMap.SimpleEntry(arg3, arg4),
		});
	}
}
