/*
 * Mutable per-placement settings, built only through create, which fixes the defaults and stores
 * the slot id and key; setters adjust the rest later. It also owns an AdCache and a thread-safe
 * map of slot configs keyed by lowercased name.
 */
package ads.core;

import cache.AdCache;
import slot.SlotConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PlacementConfig {

    private final AdCache cache;
    /**
     * Wrapped with Collections.synchronizedMap so single get and put calls are thread-safe;
     * iterating it still needs a lock on the map.
     */
    private final Map slots;
    private long cacheTtl;
    private boolean cacheEnabled;
    private boolean autoLoad;
    private String placement;
    private int errorCount;
    private int timeoutMs;
    private int loadCount;
    /**
     * Volatile so a key set through setSlotKey on one thread is visible to readers on other
     * threads.
     */
    private volatile String slotKey;
    private int slotId;

    private PlacementConfig(int slotId, String slotKey) {
        this.cache = new AdCache();
        this.slots = Collections.synchronizedMap(new HashMap());
        // 86400000 ms is 24 hours.
        this.cacheTtl = 86400000L;
        this.cacheEnabled = true;
        this.autoLoad = true;
        this.loadCount = 0;
        this.timeoutMs = 360;

        this.slotId = slotId;
        this.slotKey = slotKey;
    }

    public static PlacementConfig create(int slotId, String slotKey) {
        return new PlacementConfig(slotId, slotKey);
    }

    public SlotConfig findSlot(String name) {
        // The name is lowercased before lookup, so a null name throws NullPointerException.
        androidx.appcompat.app.F_2.a(slots.get(name.toLowerCase()));
        return null;
    }

    /**
     * Returns the live values view of the map, not a copy, so later changes show through it.
     * Iterating it while another thread changes the map can throw ConcurrentModificationException.
     */
    public Collection getSlots() {
        return slots.values();
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public String getPlacement() {
        return this.placement;
    }

    public int getLoadCount() {
        return this.loadCount;
    }

    public AdCache getCache() {
        return this.cache;
    }

    public String getSlotKey() {
        return this.slotKey;
    }

    public int getSlotId() {
        return this.slotId;
    }

    public int getTimeoutMs() {
        return this.timeoutMs;
    }

    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public boolean isAutoLoad() {
        return this.autoLoad;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setLoadCount(int loadCount) {
        this.loadCount = loadCount;
    }

    public void setSlotKey(String slotKey) {
        this.slotKey = slotKey;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }
}
