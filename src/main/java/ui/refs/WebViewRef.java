/*
 * A WeakReference to an Android WebView, so holding it here doesn't keep the view from garbage
 * collection.
 */
package ui.refs;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WebViewRef extends WeakReference {
    public WebViewRef(WebView view) {
        super(view);
    }
}
