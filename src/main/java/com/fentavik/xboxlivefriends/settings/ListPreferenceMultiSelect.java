/*
 * A multi-choice list preference that stores its checked entry values as one string joined with
 * ";". The selection array is parallel to the entries. onPrepareDialogBuilder checks the arrays,
 * rebuilds the flags from the stored string through splitValues and initSelection, and shows
 * checkboxes whose clicks write into those flags. onDialogClosed joins the checked values in entry
 * order and saves them if the change listener accepts them.
 */
package com.fentavik.xboxlivefriends.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Custom list preference with multiple selection options
 *
 */
public class ListPreferenceMultiSelect extends ListPreference {

    // These variable are defined and initialized
    // in a same sequence as the entries and entryValues
    // A 'true' in selection[i] denotes a selected entryValues[i]
    private boolean[] selection;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sized from the entries at construction, so the XML must supply an entries array;
        // setEntries re-sizes it later.
        selection = new boolean[getEntries().length];
    }

    /**
     * Splits on ";" with no trimming, for example "a;b" becomes ["a","b"]; the empty string gives
     * null, which callers must treat as no selection.
     */
    public static String[] splitValues(CharSequence selectedValues) {
        if ("".equals(selectedValues)) {
            return null;
        }
        return ((String) selectedValues).split(";");
    }

    /**
     * Flags are reset to the stored value. Values are trimmed, and values matching no entry are
     * ignored.
     */
    private void initSelection() {
        CharSequence[] entryValues = getEntryValues();
        String[] selectedValues = splitValues(getValue());
        Arrays.fill(selection, false);

        if (selectedValues == null) {
            return;
        }

        for (int i = 0; i < selectedValues.length; i++) {
            String selected = selectedValues[i].trim();

            for (int j = 0; j < entryValues.length; j++) {
                // Only the first matching entry value is flagged; stored values that match no
                // entry leave every flag false.
                if (entryValues[j].equals(selected)) {
                    selection[j] = true;
                    break;
                }
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                // Entry order decides the output, for example values x,y,z with flags
                // true,false,true build "x;z;".
                if (selection[i] == true) {
                    sb.append(entryValues[i]).append(";");
                }
            }

            if (callChangeListener(sb)) {
                String value = sb.toString();
                // A selection with nothing checked is stored as "", which splitValues later maps
                // back to null.
                if (value.length() > 0) {
                    value = value.substring(0, value.length()-1); // to remove last ";"
                }
                setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null
                || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        initSelection();

        // The dialog shows its first check states from this array, and the listener writes each
        // toggle straight back into it.
        builder.setMultiChoiceItems(entries, selection,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
                        selection[which] = isChecked;
                    }
                });
    }

    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Replacing the entries discards every previous flag; initSelection refills them the next
        // time the dialog opens.
        selection = new boolean[entries.length];
    }
}
