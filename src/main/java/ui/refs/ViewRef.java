/*
 * A WeakReference to an Android View, so holding it here doesn't keep the view from garbage
 * collection.
 */
package ui.refs;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewRef extends WeakReference {
    public ViewRef(View view) {
        super(view);
    }
}
