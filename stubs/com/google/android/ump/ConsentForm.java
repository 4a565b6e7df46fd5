// Stand-in for Google User Messaging Platform (com.google.android.ump:user-messaging-platform), not served here: no consent form; consent is reported not required.
// Only the members the project's code calls.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed (or was not needed) without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
