/*
 * Level lookup for the tree area. It registers two targets, both at -465, separated by x offsets
 * of 200 and 600. It sets a two-point path and supplies animation keys in both directions: forward
 * to the bench and backward to the above-road area. Both keys are built once per instance with
 * flag false.
 */
package app.walk;

import app.arena.ArenaLevel;
import app.arena.ArenaTarget;

import kotlin.Unit;

import geometry.Point2;

public final class TreeTransition extends LevelLookup {
    private final ArenaLevel.AnimationSpec treeToBenchKey = new ArenaLevel.AnimationSpec("walk/transition/tree_to_bench", false);
    private final ArenaLevel.AnimationSpec treeToAboveRoadKey = new ArenaLevel.AnimationSpec("walk/transition/tree_to_above_road", false);

    public TreeTransition(float f) {
        super(LevelLookup.AreaType.TREE, f);
        ArenaTarget[] arenaTargetArr = new ArenaTarget[2];
        ArenaTarget firstTarget = new ArenaTarget(-465.0f);
        firstTarget.setLevelId(getLevelId());
        // The offsets 200 and 600 are what separate the two targets, since both share the -465
        // value.
        firstTarget.setXOffset(200.0f);
        firstTarget.setRanges(new ArenaTarget.DirectionLimit[]{new ArenaTarget.DirectionLimit(3, 2)});
        Unit unit = Unit.INSTANCE;
        arenaTargetArr[0] = firstTarget;
        ArenaTarget secondTarget = new ArenaTarget(-465.0f);
        secondTarget.setLevelId(getLevelId());
        secondTarget.setXOffset(600.0f);
        // Uses the four-argument DirectionLimit form, with null as its last argument, unlike the
        // two-argument form used by the first target.
        secondTarget.setRanges(new ArenaTarget.DirectionLimit[]{new ArenaTarget.DirectionLimit(4, 0, 2, null)});
        arenaTargetArr[1] = secondTarget;
        setTargets(arenaTargetArr);
        // The path runs from (-100, 910) to (200, 850).
        setPathPoints(new Point2[]{new Point2(-100.0f, 910.0f), new Point2(200.0f, 850.0f)});
    }

    @Override
    public ArenaLevel.AnimationSpec getBackwardTransitionKey() {
        return this.treeToAboveRoadKey;
    }

    @Override
    public ArenaLevel.AnimationSpec getForwardTransitionKey() {
        return this.treeToBenchKey;
    }
}
