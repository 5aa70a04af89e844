package app.imageloader;

import android.app.Activity;
import android.view.View;

public class StatusBarHelper {

	/**
	 * Colours the status bar. darkColor keeps the bar's icons light; otherwise they are drawn dark.
	 */
	public static void setStatusBarColor(Activity activity, int color, boolean darkColor) {
		activity.getWindow().setStatusBarColor(color);
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		decor.setSystemUiVisibility(darkColor ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
