/*
 * Creates a new android.graphics.HardwareRenderer on every call, an API available from Android
 * level 29.
 */
package graphics.render;

import android.graphics.HardwareRenderer;

public abstract class HardwareRendererFactory {
    public static HardwareRenderer createHardwareRenderer() {
        return new HardwareRenderer();
    }
}
