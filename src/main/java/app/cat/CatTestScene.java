/*
 * Debug test cat script: on start it turns debug on, resets the actor and then configures the cat.
 * It binds spine, sets direction 2, scale 100 and the above-road area, then issues a precise
 * go-with-stop command to 200 and a delay command. Create and idle do nothing.
 */
package app.cat;

import landscape.spine.SpineActor;

import actor.command.CommandGo;

import app.arena.ScriptArenaActor;

import app.command.DelayAction;

import app.walk.LevelLookup;

public final class CatTestScene extends CatScript  {
    @Override
    protected void onCreate() {
    }

    @Override
    protected void onStart() {
        setDebug(true);
        resetActor();
        configureScene();
    }

    @Override
    protected void onIdle() {
    }

    private void configureScene(){
        SpineActor.setupSpine(getCat(), 0, 1, null);
        setActorDirection(2);
        getCat().setScale(100);
        getCat().setAreaType(LevelLookup.AreaType.ABOVE_ROAD);
        CommandGo commandGo = new CommandGo(200);
        commandGo.setWithStop(true);
        commandGo.setPrecise(true);

        // The go command is issued before the delay, and both calls pass this script and the value
        // 2 to ScriptArenaActor.
        ScriptArenaActor.runAction(this, commandGo, null, 2, null);

        // 10 * 1000 gives the 10000 handed to DelayAction.
        ScriptArenaActor.runCommand(this, new DelayAction(10 * 1000), null, 2, null);

    }

    public CatTestScene(){
        super("cat_test");
    }


}
