/*
 * Visits the direct children of a ViewGroup, passing each to the visitor together with this
 * traverser and the parent JSON. Children come either in child order or grouped by ascending z.
 * getViewInfo reports a view's on-screen rectangle using a location buffer kept on the instance.
 */
package app.view.trace;

import viewtools.JsonHelper;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ViewTreeTraverser implements ViewTraverser {
    /**
     * Filled by getLocationOnScreen with x then y on each getViewInfo call.
     */
    private final int[] location = new int[2];

    private void traverseChildren(
            ViewGroup container,
            JSONObject containerJson,
            ViewVisitor visitor,
            boolean deep
    ) {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only direct children are visited; any deeper walk is left to the visitor, which
            // receives this traverser.
            visitor.visit(
                    container.getChildAt(i),
                    this,
                    containerJson,
                    deep
            );
        }
    }

    private void traverseChildrenByZ(
            ViewGroup container,
            JSONObject containerJson,
            ViewVisitor visitor,
            boolean deep
    ) {
        // Children are bucketed by getZ() and keep child order within equal z. Children with z
        // values 2, 0, 2 are visited as child 1, then child 0, then child 2.
        Map map = new HashMap();
        int childCount = container.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            ArrayList views = (ArrayList) map.get(child.getZ());
            if (views == null) {
                views = new ArrayList();
                map.put(child.getZ(), views);
            }
            views.add(child);
        }
        List keys = new ArrayList(map.keySet());
        // Float keys sort ascending, so the lowest z is visited first.
        Collections.sort(keys);
        int zCount = keys.size();

        for (int j = 0; j < zCount; j++) {
            ArrayList views = (ArrayList) map.get((Float) keys.get(j));
            int size = views.size();

            for (int i = 0; i < size; i++) {
                visitor.visit(
                        (View) views.get(i),
                        this,
                        containerJson,
                        deep
                );
            }
        }
    }

    @Override
    public JSONObject getViewInfo(View view) {
        // A null view yields an all-zero rectangle.
        if (view == null) return JsonHelper.rectJson(0, 0, 0, 0);

        int width = view.getWidth();
        int height = view.getHeight();
        view.getLocationOnScreen(location);
        return JsonHelper.rectJson(location[0], location[1], width, height);
    }

    @Override
    public void traverse(
            View container,
            JSONObject containerJson,
            ViewVisitor visitor,
            boolean zOrder,
            boolean deep
    ) {
        // A view that is not a ViewGroup has no children, so nothing is visited.
        if (!(container instanceof ViewGroup viewGroup)) return;

        if (zOrder) {
            traverseChildrenByZ(viewGroup, containerJson, visitor, deep);
        } else {
            traverseChildren(viewGroup, containerJson, visitor, deep);
        }
    }
}
