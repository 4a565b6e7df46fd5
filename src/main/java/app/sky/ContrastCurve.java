/*
 * Numeric curve with stops at 0, 8 and 25 that give 0.37, 0.5 and 0.5, passed to CurveBase.
 */
package app.sky;

import curve.ColorStop;
import curve.CurveBase;

public final class ContrastCurve extends CurveBase {
    public ContrastCurve() {
        super(new ColorStop[]{
                new ColorStop(0.0f, 0.37f),
                new ColorStop(8.0f, 0.5f),
                new ColorStop(25.0f, 0.5f)
        });
    }
}
