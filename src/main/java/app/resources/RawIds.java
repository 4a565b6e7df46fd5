package app.resources;

/**
 * A single raw resource identifier, kept in a mutable static field.
 */
public abstract class RawIds {
    public static int resourceA = 2131886087;
}
