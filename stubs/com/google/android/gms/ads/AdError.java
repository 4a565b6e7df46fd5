// Stand-in for Google Mobile Ads SDK (com.google.android.gms:play-services-ads), not served here: loads no ad.
// Only the members the project's code calls.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError(code=" + code + ", message=" + message + ")";
    }
}
