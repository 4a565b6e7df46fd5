package app.resources;

/**
 * A single raw resource identifier, kept in a mutable static field.
 */
public abstract class RawIds {
    public static int resourceA = 2131886087;
    /** Plural "codes sent of the limit" of the SMS verification. */
    public static int countMessage = yo.app.R.plurals.countMessage;
}
