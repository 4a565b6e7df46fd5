/*
 * Level lookup for the above-road area. It registers two arena targets at value 0, both tied to
 * this level, and supplies the forward animation toward the tree. The two targets differ only in
 * the second argument of their DirectionLimit: 1 for the first and 2 for the second.
 */
package app.walk;

import app.arena.ArenaLevel;
import app.arena.ArenaTarget;

import kotlin.Unit;

public final class AboveRoadTransition extends LevelLookup {
    /**
     * Built once per instance with flag false; getForwardTransitionKey returns this same object on
     * every call.
     */
    private final ArenaLevel.AnimationSpec aboveRoadToTreeKey = new ArenaLevel.AnimationSpec("walk/transition/above_road_to_tree", false);

    public AboveRoadTransition(float f) {
        super(LevelLookup.AreaType.ABOVE_ROAD, f);
        ArenaTarget[] arenaTargetArr = new ArenaTarget[2];
        ArenaTarget firstTarget = new ArenaTarget(0.0f);
        // getLevelId can be used here because the super constructor has already run with the area
        // type.
        firstTarget.setLevelId(getLevelId());
        firstTarget.setRanges(new ArenaTarget.DirectionLimit[]{new ArenaTarget.DirectionLimit(3, 1)});
        Unit unit = Unit.INSTANCE;
        arenaTargetArr[0] = firstTarget;
        ArenaTarget secondTarget = new ArenaTarget(0.0f);
        secondTarget.setLevelId(getLevelId());
        secondTarget.setRanges(new ArenaTarget.DirectionLimit[]{new ArenaTarget.DirectionLimit(3, 2)});
        arenaTargetArr[1] = secondTarget;
        setTargets(arenaTargetArr);
    }

    @Override
    public ArenaLevel.AnimationSpec getForwardTransitionKey() {
        return this.aboveRoadToTreeKey;
    }
}
