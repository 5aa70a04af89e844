package app.imageloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fentavik.xboxlivefriends.activity.XboxLiveAPILoginActivity;

/**
 * Tells the user to log in to Xbox Live. Its Login button opens the login screen with request
 * code 1, as the login section's button does.
 */
public class LoginPrompt {

	private final Activity activity;

	public LoginPrompt(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		new AlertDialog.Builder(activity)
				.setTitle("Xbox Live")
				.setMessage("Please login to Xbox Live using this app")
				.setPositiveButton("Login", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setPackage(activity.getPackageName());
						intent.setClass(activity, XboxLiveAPILoginActivity.class);
						activity.startActivityForResult(intent, 1);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
