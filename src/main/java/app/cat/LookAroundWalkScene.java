package app.cat;

import core.JsonEntries;

import core.Unit;

import function.Action;

import app.arena.ScriptArenaActor;

import app.ids.Random;

import village.RandomRepeatAnimation;

/**
 * Idle scene that picks one of four behaviours at random, repeating with chance 0.8.
 */
public final class LookAroundWalkScene extends RandomRepeatAnimation {

    public LookAroundWalkScene(){
        super(null, 1, null);
        setRepeatChance(0.8f);
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onIdle() {
        // Each option weighs 0.2; the weights total 0.8, not 1, so how the remainder is handled
        // depends on pick.
        Random.RandomHolder.pick(
                JsonEntries.entry(0.2f, (Action) ()-> {
                    // Nested scenes start fresh instances, each with its own repeat chance.
                    ScriptArenaActor.runAction(this, new TailWalkScene(), null, 2, null);
                    return Unit.INSTANCE;
                }),
                JsonEntries.entry(0.2f, (Action) ()-> {
                    ScriptArenaActor.playTrack(this, "walk/tracks/look_face", false, false, 6, null);
                    return Unit.INSTANCE;
                }),
                JsonEntries.entry(0.2f, (Action) ()-> {
                    ScriptArenaActor.playTrack(this, "walk/tracks/look_around", false, false, 6, null);
                    return Unit.INSTANCE;
                }),
                JsonEntries.entry(0.2f, (Action) ()-> {
                    ScriptArenaActor.runAction(this, new SniffWalkScene(), null, 2, null);
                    return Unit.INSTANCE;
                })
        );
    }
}
