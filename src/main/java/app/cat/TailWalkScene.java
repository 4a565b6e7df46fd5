/*
 * Repeating walk animation that queues the tail track on every idle, with a 0.9 repeat chance set
 * at construction; start does nothing.
 */
package app.cat;

import village.RandomRepeatAnimation;

import app.arena.ScriptArenaActor;

public final class TailWalkScene extends RandomRepeatAnimation {

    @Override
    protected void onStart() {
    }

    @Override
    protected void onIdle() {
        addPlay("walk/tracks/tail", false, false);
    }

    public TailWalkScene(){
        super();
        setRepeatChance(0.9f);
    }

}
