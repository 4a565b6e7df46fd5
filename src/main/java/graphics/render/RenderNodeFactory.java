/*
 * Creates a new android.graphics.RenderNode with the given name on every call.
 */
package graphics.render;

import android.graphics.RenderNode;

public abstract class RenderNodeFactory {
    public static RenderNode createRenderNode(String name) {
        return new RenderNode(name);
    }
}
