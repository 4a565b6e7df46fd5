/*
 * Numeric curve with stops at -12, 10 and 20 that give 1.5, 1.25 and 0.75.
 */
package app.sky;

import curve.ColorStop;
import curve.CurveBase;

public final class ExposureCurve extends CurveBase {
    public ExposureCurve() {
        super(new ColorStop[]{
                new ColorStop(-12.0f, 1.5f),
                new ColorStop(10.0f, 1.25f),
                new ColorStop(20.0f, 0.75f)
        });
    }
}
