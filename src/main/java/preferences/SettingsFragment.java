package preferences;

import android.Manifest;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.core.app.ActivityCompat;

import com.fentavik.xboxlivefriends.lite.R;

import app.imageloader.XboxUtils;

/**
 * The app settings, shown by SetPreferenceActivity. Each key is the value of its R.string.pref_*.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The debug log is written to external storage. Turning it on asks for that permission
        // with request code 3; SetPreferenceActivity turns the setting back off if it is refused.
        findPreference(getString(R.string.pref_debug_log)).setOnPreferenceChangeListener((preference, newValue) -> {
            if ((Boolean) newValue && XboxUtils.getStoragePermissionError(getActivity()) != null) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
            return true;
        });
    }
}
