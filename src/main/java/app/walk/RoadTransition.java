/*
 * Level lookup for the road area that passes its area type and f to LevelLookup and adds nothing
 * else.
 */
package app.walk;

public final class RoadTransition extends LevelLookup {
    public RoadTransition(float f) {
        super(LevelLookup.AreaType.ROAD, f);
    }
}
