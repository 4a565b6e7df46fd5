/*
 * Demo cat script that places the actor at navigator spot 23, offset by -100 in x and +300 in z,
 * facing direction 1, and makes it visible. On every idle it runs the yawning-in-profile animation
 * command with its flag set to true.
 */
package app.cat;

import geometry.Point2;

import app.arena.ScriptArenaActor;

import app.command.PlayAnimationCommand;

public final class SnowMeowDemoScene extends CatScript {
    @Override
    protected void onIdle() {
        ScriptArenaActor.runCommand(this, new PlayAnimationCommand("idle/yawns_in_profile", true), null, 2, null);
    }

    @Override
    protected void onStart() {
        resetActor();
        Point2 point = getNavigator().getSpot(23).getPoint();
        getActor().setWorldX(point.getCoords()[0] - 100);
        getActor().setWorldZ(point.getCoords()[1] + 300);
        getActor().setDirection(1);
        // The direction is read back from the actor, so the script receives the 1 set just above.
        setActorDirection(getActor().getDirection());
        getActor().setVisible(true);
    }

    public SnowMeowDemoScene() {
        super("CatDemoSnowMeow");
    }

}
