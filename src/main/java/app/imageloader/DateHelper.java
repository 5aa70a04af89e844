package app.imageloader;

import java.text.DateFormat;
import java.util.Date;

public class DateHelper {

	/**
	 * Short date and time in the default locale.
	 */
	public static String formatDate(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}
}
