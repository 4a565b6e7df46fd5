/*
 * Treats the tracked windows as the top of the view tree. traverse ignores its container and
 * visits the distinct root views of visible windows, sorted by z. It hands the delegate to the
 * visitor for walking inside each root. getViewInfo ignores its view and returns an empty
 * rectangle carrying screen info.
 */
package app.view.trace;

import host.ViewHost;

import tracking.WindowTracker;

import viewtools.JsonHelper;
import viewtools.ScreenInfo;
import viewutils.ViewUtils;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;

import org.json.JSONObject;

public class WindowTraverser implements ViewTraverser {
    private final ViewTraverser delegate;

    public WindowTraverser(ViewTraverser delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject getViewInfo(View view) {
        JSONObject json = JsonHelper.rectJson(0, 0, 0, 0);
        JsonHelper.putInfo(json, ScreenInfo.getInfo());
        return json;
    }

    ArrayList getRootViews() {
        ArrayList rootViews = new ArrayList();
        WindowTracker tracker = WindowTracker.getInstance();
        // With no tracker the list stays empty and traverse visits nothing.
        if (tracker != null) {
            Collection<ViewHost> windows = tracker.getWindows();
            int windowsCount = windows.size();
            // Identity keys drop windows that share a root view, so each root is visited once.
            IdentityHashMap map = new IdentityHashMap((windowsCount * 2) + 3);

            for (ViewHost window : windows) {
                View windowView = window.getView();
                if (windowView != null && ViewUtils.isVisible(windowView)) {
                    View rootView = windowView.getRootView();
                    if (rootView != null && !map.containsKey(rootView)) {
                        map.put(rootView, rootView);
                        float z = ViewUtils.getZOrder(rootView);
                        int i = rootViews.size();
                        // Insertion from the back places a root after every root whose z is not
                        // above its own, so equal z keeps window order. Existing z 0 and 2 with a
                        // new z of 1 inserts between them.
                        while (i > 0 && ViewUtils.getZOrder((View) rootViews.get(i - 1)) > z) {
                            i--;
                        }
                        rootViews.add(i, rootView);
                    }
                }
            }
        }
        return rootViews;
    }

    @Override
    public void traverse(
            View container,
            JSONObject containerJson,
            ViewVisitor visitor,
            boolean zOrder,
            boolean deep
    ) {
        ArrayList views = getRootViews();
        int count = views.size();

        // zOrder is not consulted; roots always come in ascending z from getRootViews.
        for (int i = 0; i < count; i++) {
            // The delegate, not this object, goes to the visitor, so descending into a root walks
            // its children rather than the window list again.
            visitor.visit(
                    (View) views.get(i),
                    delegate,
                    containerJson,
                    deep
            );
        }
    }
}
