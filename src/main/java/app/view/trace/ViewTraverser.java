/*
 * Describes walking a view hierarchy. getViewInfo gives a JSON rectangle for a view, and traverse
 * hands each child of a container to a visitor, optionally in z order. The visitor receives the
 * traverser to use for going further down.
 */
package app.view.trace;

import android.view.View;

import org.json.JSONObject;

public interface ViewTraverser {
    JSONObject getViewInfo(View view);

    void traverse(
            View container,
            JSONObject containerJson,
            ViewVisitor visitor,
            boolean zOrder,
            boolean deep
    );

    interface ViewVisitor {
        void visit(
                View view,
                ViewTraverser traverser,
                JSONObject parentJson,
                boolean deep
        );
    }
}
