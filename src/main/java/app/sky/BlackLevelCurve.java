/*
 * Color curve built from four stops at positions -12, -5, 0 and 5, each carrying a fixed color
 * integer, and handed to ColorCurveBase.
 */
package app.sky;

import curve.ColorStop;

import color.ColorCurveBase;

public final class BlackLevelCurve extends ColorCurveBase {
    public BlackLevelCurve() {
        super(new ColorStop[]{
                new ColorStop(-12.0f, 2105376),
                new ColorStop(-5.0f, 4210752),
                new ColorStop(0.0f, 8421504),
                new ColorStop(5.0f, 11322326)
        });
    }
}
