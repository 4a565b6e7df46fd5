/*
 * Base for float-driven setters: setValue runs the value through the interpolator when one is set,
 * or passes it unchanged otherwise, and hands the result to applyValue.
 */
package animation;

import motion.Interpolator;

public abstract class FloatSetter {
    private Interpolator interpolator;

    public final void setValue(float value) {
        Interpolator interpolator = this.interpolator;
        if (interpolator != null) {
            applyValue(interpolator.interpolate(value));
        } else {
            applyValue(value);
        }
    }

    protected abstract void applyValue(float f);
}
