// Stand-in for the consent SDK (UMP) type of the same name: only the listener the callers use.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
