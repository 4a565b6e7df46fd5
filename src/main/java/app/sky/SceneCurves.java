/*
 * Package-private singleton that builds the gradient stops used by TemperatureCurves. Each call to
 * buildCurves creates seven ColorStop entries, each holding a fresh list of GradientPoint values.
 * Every stop position is a base value shifted by -3, and the stops come out in ascending position
 * order. Within each list the second GradientPoint argument rises from 0 to 255.
 */
package app.sky;

import curve.ColorStop;

import java.util.ArrayList;
import java.util.List;

final class SceneCurves {

    /**
     * The private constructor leaves this as the only instance, and it holds no fields, so each
     * buildCurves call stands alone.
     */
    public static final SceneCurves instance = new SceneCurves();

    private SceneCurves(){
    }

    /**
     * A new array, new lists and new points are built on every call, so a caller that keeps or
     * changes the result does not affect later calls.
     */
    public final curve.ColorStop[] buildCurves(){
        List<curve.ColorStop> list = new ArrayList<>();
        {
            ArrayList<gradient.GradientPoint> points = new ArrayList<>();
            points.add(new gradient.GradientPoint(2585, 0.0f, 0.0f, 4, null));
            // The first argument of each point is kept as given; the second runs from 0 up to 255
            // across the list, and the remaining arguments are the same for every point.
            points.add(new gradient.GradientPoint(6500, 255.0f, 0.0f, 4, null));
            // Points with identical arguments are added twice as written, here and in three other
            // blocks, so those lists keep both copies.
            points.add(new gradient.GradientPoint(6500, 255.0f, 0.0f, 4, null));
            // Position is the base plus a fixed -3 offset: -3.0f + -12 = -15, and the later blocks
            // give -8, -6, -1, 3, 6 and 25.
            list.add(new ColorStop(-3.0f + -12, points));
        }
        {
            ArrayList<gradient.GradientPoint> points = new ArrayList<>();
            points.add(new gradient.GradientPoint(2585, 0.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(6495, 125.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(19325, 255.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(19325, 255.0f, 0.0f, 4, null));
            list.add(new ColorStop(-3.0f + -5, points));
        }
        {
            ArrayList<gradient.GradientPoint> points = new ArrayList<>();
            points.add(new gradient.GradientPoint(332835, 0.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(664385, 84.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(1648734, 168.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(10172215, 255.0f, 0.0f, 4, null));
            list.add(new ColorStop(-3.0f + -3, points));
        }
        {
            ArrayList<gradient.GradientPoint> points = new ArrayList<>();
            points.add(new gradient.GradientPoint(79716, 0.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(2115172, 96.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(2115172, 96.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(16351839, 255.0f, 0.0f, 4, null));
            // The -3 offset applies to positive bases too: -3.0f + 2 = -1.
            list.add(new ColorStop(-3.0f + 2, points));
        }
        {
            ArrayList<gradient.GradientPoint> points = new ArrayList<>();
            points.add(new gradient.GradientPoint(4746901, 0.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(16094051, 255.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(16094051, 255.0f, 0.0f, 4, null));
            list.add(new ColorStop(-3.0f + 6, points));
        }
        {
            ArrayList<gradient.GradientPoint> points = new ArrayList<>();
            points.add(new gradient.GradientPoint(350900, 0.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(8897475, 255.0f, 0.0f, 4, null));
            list.add(new ColorStop(-3.0f + 9, points));
        }
        {
            ArrayList<gradient.GradientPoint> points = new ArrayList<>();
            points.add(new gradient.GradientPoint(420299, 0.0f, 0.0f, 4, null));
            points.add(new gradient.GradientPoint(9492735, 255.0f, 0.0f, 4, null));
            list.add(new ColorStop(-3.0f + 28, points));
        }
        // An empty seed array lets toArray size the result to exactly the seven entries added.
        return list.toArray(new ColorStop[0]);
    }

}
