// Stand-in for F, a helper class that the minified build put in appcompat's package (it is not part
// of the appcompat library, which is built here from its real AAR), written from its caller:
// ads/core/PlacementConfig.findSlot hands it the slot it looked up and uses no result.
package androidx.appcompat.app;

public final class F_2 {
    private F_2() {
    }

    /** Takes the value and does nothing with it. */
    public static void a(Object value) {
    }
}
