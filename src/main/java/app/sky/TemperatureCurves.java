/*
 * Gradient curve built at construction from the seven stops that SceneCurves.instance creates.
 */
package app.sky;

public final class TemperatureCurves extends gradient.GradientCurveBase {

    public TemperatureCurves() {
        super(SceneCurves.instance.buildCurves());

    }

}
