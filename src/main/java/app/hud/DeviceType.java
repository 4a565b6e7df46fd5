/*
 * Classifies the device as phone, tablet or TV, with a Kotlin entries view of its values.
 */
package app.hud;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DeviceType {
    PHONE,
    TABLET,
    TV;

    private static final EnumEntries<DeviceType> ENTRIES = EnumEntriesKt.enumEntries(values());
}
