package app.math;

abstract class UnsignedMath {
    /**
     * Returns the smaller of two ints compared as unsigned, so -1 counts as the largest value.
     */
    public static int minUnsigned(int a, int b) {
        int c = Integer.compareUnsigned(a, b);
        return c <= 0 ? a : b;
    }
}
