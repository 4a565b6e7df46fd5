/*
 * Numeric curve with stops at -12, 4 and 9 that give 1.25, 1.15 and 0.5.
 */
package app.sky;

import curve.ColorStop;
import curve.CurveBase;

public final class ShadowCurve extends CurveBase {
    public ShadowCurve() {
        super(new ColorStop[]{
                new ColorStop(-12.0f, 1.25f),
                new ColorStop(4.0f, 1.15f),
                new ColorStop(9.0f, 0.5f)
        });
    }
}
