/*
 * Lists the eight body poses a cat can take, with a Kotlin entries view built from values().
 */
package animal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CatPose {
    VERTICAL_FRONT,
    VERTICAL,
    STAND,
    SIT,
    LIE,
    LIE_ON_PAWS,
    LIE_SIDE,
    LIE_BACK;

    private static final EnumEntries<CatPose> ENTRIES = EnumEntriesKt.enumEntries(values());
}
