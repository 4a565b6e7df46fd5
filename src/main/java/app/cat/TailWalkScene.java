package app.cat;

import village.RandomRepeatAnimation;

import app.arena.ScriptArenaActor;

/**
 * Plays the tail track when idle; repeat chance 0.9.
 */
public final class TailWalkScene extends RandomRepeatAnimation {

    @Override
    protected void onStart() {
    }

    @Override
    protected void onIdle() {
        ScriptArenaActor.playTrack(this, "walk/tracks/tail", false, false, 6, null);
    }

    public TailWalkScene(){
        super(null, 1, null);
        setRepeatChance(0.9f);
    }

}
