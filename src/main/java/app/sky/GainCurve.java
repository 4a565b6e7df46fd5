/*
 * Numeric curve with stops at -2, 1, 4.5 and 8 that give 0, 0.8, 0.8 and 1.
 */
package app.sky;

import curve.ColorStop;
import curve.CurveBase;

public final class GainCurve extends CurveBase {
    public GainCurve() {
        super(new ColorStop[]{
                new ColorStop(-2, 0.0f),
                new ColorStop(1.0f, 0.8f),
                new ColorStop(4.5f, 0.8f),
                new ColorStop(8.0f, 1.0f)
        });
    }
}
