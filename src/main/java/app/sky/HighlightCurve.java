/*
 * Numeric curve with stops at -1, 0 and 25 that give 0, 0.8 and 1.
 */
package app.sky;

import curve.ColorStop;
import curve.CurveBase;

public final class HighlightCurve extends CurveBase {
    public HighlightCurve() {
        super(new ColorStop[]{
                new ColorStop(-1.0f, 0.0f),
                new ColorStop(0.0f, 0.8f),
                new ColorStop(25.0f, 1.0f)
        });
    }
}
