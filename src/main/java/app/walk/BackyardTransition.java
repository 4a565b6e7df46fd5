/*
 * Level lookup for the backyard area. It registers two arena targets, at 110 and -620, each with a
 * DirectionLimit whose first argument is 4. It supplies the backward animation toward the bench.
 * It also exposes two layout bounds, a tree and a house part, which are computed only when
 * getPositions is called.
 */
package app.walk;

import app.arena.ArenaLevel;
import app.arena.ArenaTarget;
import app.village.house.HousePart;

import core.LazyFactory;
import core.LazyHolder;
import kotlin.Unit;

import util.Bounds;

import village.tree.TreeActor;

public final class BackyardTransition extends LevelLookup {
    /**
     * Flag true here, while the other transition keys in this package pass false.
     */
    private final ArenaLevel.AnimationSpec backyardToBenchKey = new ArenaLevel.AnimationSpec("walk/transition/backyard_to_bench", true);
    private final LazyHolder positions;

    /**
     * Creates the tree bounds at 910 and the house-part bounds at 1220, both using the
     * constructor's f value, through the scene's layout.
     */
    private static final Bounds[] createPositions(BackyardTransition backyardTransition, float f) {
        return new Bounds[]{backyardTransition.getScene().getLayout().createBounds(TreeActor.Companion.getKey(), 910.0f, f), backyardTransition.getScene().getLayout().createBounds(HousePart.Companion.getKey(), 1220.0f, f)};
    }

    public BackyardTransition(float f) {
        super(LevelLookup.AreaType.BACKYARD, f);
        // Deferred through LazyFactory so the scene layout is not queried during construction; the
        // lambda captures f for the later computation.
        this.positions = LazyFactory.create(() -> createPositions(this, f));
        ArenaTarget[] arenaTargetArr = new ArenaTarget[2];
        ArenaTarget firstTarget = new ArenaTarget(110.0f);
        firstTarget.setLevelId(getLevelId());
        firstTarget.setRanges(new ArenaTarget.DirectionLimit[]{new ArenaTarget.DirectionLimit(4, 2)});
        Unit unit = Unit.INSTANCE;
        arenaTargetArr[0] = firstTarget;
        // Unlike the first target, this one sits at -620 and uses second argument 1 instead of 2
        // in its DirectionLimit.
        ArenaTarget secondTarget = new ArenaTarget(-620.0f);
        secondTarget.setLevelId(getLevelId());
        secondTarget.setRanges(new ArenaTarget.DirectionLimit[]{new ArenaTarget.DirectionLimit(4, 1)});
        arenaTargetArr[1] = secondTarget;
        setTargets(arenaTargetArr);
    }

    @Override
    public ArenaLevel.AnimationSpec getBackwardTransitionKey() {
        return this.backyardToBenchKey;
    }

    @Override
    public Bounds[] getPositions() {
        return (Bounds[]) this.positions.getValue();
    }
}
