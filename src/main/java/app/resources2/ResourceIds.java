/*
 * Holds one shared resource id as a public static int.
 */
package app.resources2;

public abstract class ResourceIds {
    /**
     * Not final, so any code can reassign the value at runtime.
     */
    public static int resourceId = 2131428986;
}
