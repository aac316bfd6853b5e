// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: the
// stand-ins are always there, so the answer is SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error can be fixed by the user, since none is ever reported. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** As in the library, there is no dialog for an error the user cannot resolve. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
