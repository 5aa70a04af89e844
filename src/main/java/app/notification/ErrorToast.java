package app.notification;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows its text as a long toast when run; post it to the main looper from other threads.
 */
public class ErrorToast implements Runnable {
	private final Context context;
	private final String text;

	public ErrorToast(Context context, String text) {
		this.context = context;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
