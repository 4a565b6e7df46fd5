/*
 * Hands out random ints that avoid the most recently issued values, remembering up to capacity of
 * them in issue order. Before each draw, a range whose every value is remembered frees its oldest
 * one, so the retry loop can finish. The random source is seeded from the clock plus the object's
 * hash.
 */
package app.ids;

import kotlin.random.Random;
import kotlin.collections.CollectionsKt;
import kotlin.random.RandomKt;

import time.Clock;

import java.util.ArrayList;
import java.util.List;

public final class UniqueIdPool {
    private final Random random;
    private final int capacity;
    private List usedValues;

    public UniqueIdPool(int capacity) {
        this.capacity = capacity;
        this.random = RandomKt.Random(Clock.now() + this.hashCode());
        this.usedValues = new ArrayList();
    }

    /**
     * Draws from 0 inclusive to maxValue exclusive.
     */
    public final int nextId(int maxValue) {
        return nextIdInRange(0, maxValue);
    }

    public final int nextIdInRange(int minValue, int maxValue) {
        int n;
        dropOldestIfRangeFull(minValue, maxValue);
        // Redraws until the value is not among the remembered ones; nextInt never returns
        // maxValue.
        do {
            n = this.random.nextInt(minValue, maxValue);
        } while (this.usedValues.contains(n));

        this.usedValues.add(n);
        // Once more than capacity values are recorded, the oldest one is dropped.
        if (this.usedValues.size() > this.capacity) {
            CollectionsKt.removeFirst(this.usedValues);
        }

        return n;
    }

    private void dropOldestIfRangeFull(int minValue, int maxValue) {
        int count = 0;
        int oldest = -1;
        for (int i = 0; i < this.usedValues.size(); i++) {
            int v = (Integer) this.usedValues.get(i);
            if (v >= minValue && v < maxValue) {
                if (oldest < 0) {
                    oldest = i;
                }
                count++;
            }
        }
        // For example, range 0 to 3 with 0, 1 and 2 all remembered counts 3, so the oldest of them
        // is freed and the next draw can only return that one.
        if (oldest >= 0 && count >= (long) maxValue - minValue) {
            this.usedValues.remove(oldest);
        }
    }
}
