/*
 * Color curve whose stops come from SkyGradientStops.INSTANCE.buildStops() at construction.
 */
package app.sky;

import color.ColorCurveBase;

public final class DefaultCurve extends ColorCurveBase {
    public DefaultCurve() {
        super(SkyGradientStops.INSTANCE.buildStops());
    }
}
