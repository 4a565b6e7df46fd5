/*
 * Repeating walk animation that queues the sniff track on every idle, with a 0.99 repeat chance
 * set at construction; start does nothing.
 */
package app.cat;

import village.RandomRepeatAnimation;

import app.arena.ScriptArenaActor;

public final class SniffWalkScene extends RandomRepeatAnimation {

    @Override
    protected void onStart() {
    }

    @Override
    protected void onIdle() {
        addPlay("walk/tracks/sniff", false, false);
    }

    public SniffWalkScene(){
        super();
        setRepeatChance(0.99f);
    }

}
