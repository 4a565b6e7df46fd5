package ads.core;

public abstract class FloatUtils {
    /**
     * Treats values within 0.000001 of each other as equal; for example compare(1.0000001f, 1f)
     * returns 0.
     */
    public static int compare(float x, float y) {
        float diff = x - y;

        if (diff > 0.000001f) {
            return 1;
        }

        if (diff < -0.000001f) {
            return -1;
        }

        return 0;
    }
}
