/*
 * Shows a one-time "what's new" dialog whose content depends on the stored app version. The
 * constructor builds the non-cancelable dialog from its layout. show runs the version check, which
 * returns without showing anything when no notes apply. Otherwise it fills in linkified text and
 * wires the OK button to dismiss the dialog.
 */
package app.imageloader;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.lite.R;

public class ReleaseNotesDialog {
	
	Context context;
	Dialog dialog = null;
	
    public ReleaseNotesDialog(Context context)
    {
    	this.context = context;
    	dialog = new Dialog (this.context);
		
        dialog.setContentView(R.layout.release_notes_dialog);
        dialog.setTitle("Whats New!!!");
        dialog.setCancelable(false);
    }
    
    private void showIfUpdated(){
    	
    	try{
        	TextView text = (TextView) dialog.findViewById(R.id.customDialogText);   

	    	double storedVersion;
	    	String versionNotes = "";

	    	// The stored version defaults to "0" when missing. For example, "4.9" gets the 5.01
	    	// notes, while "5.01" gets none and no dialog appears. A value that fails to parse is
	    	// caught below, so nothing is shown.
	    	storedVersion = Double.parseDouble(PreferenceStore.getString(context, context.getResources().getString(R.string.pref_app_version), "0"));
	    	
	    	if(5.01d > storedVersion)
	    		versionNotes += context.getResources().getString(R.string.version_5_01) + "\n\n";
	    	
	    	if(TextUtils.isEmpty(versionNotes))
	    		return;
	    	
	        text.setText(versionNotes);
	        Linkify.addLinks(text, Linkify.ALL);
	        
	        ImageButton dialogButton = (ImageButton) dialog.findViewById(R.id.dialogButtonOK);
	        dialogButton.setBackgroundResource(R.drawable.tick);
	        dialogButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                dialog.dismiss();
	            }
	        });
	    	
	    	dialog.show();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
    
    public void show(){
    	
    	showIfUpdated();
    }

}
