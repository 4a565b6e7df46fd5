/*
 * Repeating walk animation that, on each idle, runs one of four actions chosen at random: start a
 * TailWalkScene, play look_face, play look_around, or start a SniffWalkScene. The repeat chance of
 * 0.8 is set at construction, and start does nothing.
 */
package app.cat;

import kotlin.TuplesKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import app.arena.ScriptArenaActor;

import random.RandomUtil;

import village.RandomRepeatAnimation;

public final class LookAroundWalkScene extends RandomRepeatAnimation {

    public LookAroundWalkScene(){
        super();
        setRepeatChance(0.8f);
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onIdle() {
        // Every entry pairs the same 0.2 weight with a lambda; pick returns one lambda and
        // invoke() runs it, so each idle performs a single action.
        RandomUtil.pick(
                TuplesKt.to(0.2f, (Function0<Unit>) ()-> {
                    add(new TailWalkScene(), null);
                    // Unit.INSTANCE is returned because each lambda is typed as Function0<Unit>.
                    return Unit.INSTANCE;
                }),
                TuplesKt.to(0.2f, (Function0<Unit>) ()-> {
                    addPlay("walk/tracks/look_face", false, false);
                    return Unit.INSTANCE;
                }),
                TuplesKt.to(0.2f, (Function0<Unit>) ()-> {
                    addPlay("walk/tracks/look_around", false, false);
                    return Unit.INSTANCE;
                }),
                TuplesKt.to(0.2f, (Function0<Unit>) ()-> {
                    add(new SniffWalkScene(), null);
                    return Unit.INSTANCE;
                })
        ).invoke();
    }
}
