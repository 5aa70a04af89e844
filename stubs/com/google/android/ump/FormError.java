// Stand-in for the consent SDK (UMP) class of the same name: the stand-in never fails, so none
// is ever made.
package com.google.android.ump;

public class FormError {
    private FormError() {
    }
}
