// Stand-in for play-services-appindexing (com.google.android.gms.appindexing), not served here:
// only the members the project's code calls.
package com.google.android.gms.appindexing;

import android.net.Uri;

/** An android-app:// URI, android-app://{package}/{scheme}/{host}/{path}, that names an app's deep link. */
public final class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    /** Throws IllegalArgumentException when the URI is not an android-app URI with a package. */
    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getAuthority() == null || uri.getAuthority().isEmpty()) {
            throw new IllegalArgumentException("Not an android-app URI: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getAuthority();
    }
}
