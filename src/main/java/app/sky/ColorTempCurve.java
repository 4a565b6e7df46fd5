/*
 * Color curve built from six stops in ascending order at positions -1, 2.5, 4, 5, 12 and 25. The
 * last three stops share one color value.
 */
package app.sky;

import curve.ColorStop;

import color.ColorCurveBase;

public final class ColorTempCurve extends ColorCurveBase {

    public ColorTempCurve() {
        super(new ColorStop[]{
                new ColorStop(-1, 16777164),
                new ColorStop(2.5f, 16774042),
                new ColorStop(4, 16775096),
                new ColorStop(5, 16777215),
                new ColorStop(12, 16777215),
                new ColorStop(25, 16777215)
        });
    }

}
