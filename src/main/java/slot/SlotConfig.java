package slot;

/**
 * The settings of one ad slot, as ads.core.PlacementConfig.findSlot looks them up by name; no file
 * reads a member of them.
 */
public class SlotConfig {
}
