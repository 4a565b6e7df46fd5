/*
 * Demo cat script whose start places the actor at navigator spot 8's x minus 120 and its z. It
 * faces the actor in direction 2, makes it visible and starts the tree bird-catch animation on
 * track 0 part way in. Idle does nothing.
 */
package app.cat;

import geometry.Point2;

import landscape.spine.AnimationParams;

import rs.lib.mp.spine.SpineTrackEntry;

public final class BirdHuntDemoScene extends CatScript {

    @Override
    protected void onIdle() {
    }



    @Override
    protected void onStart() {
        resetActor();
        // Index 0 of the spot's coordinates feeds world X and index 1 feeds world Z.
        Point2 point = getNavigator().getSpot(8).getPoint();
        getActor().setWorldX(point.getCoords()[0] - 120);
        getActor().setWorldZ(point.getCoords()[1]);
        getActor().setDirection(2);
        // The direction is applied twice, once directly on the actor and once through the script's
        // own setActorDirection.
        setActorDirection(2);
        getActor().setVisible(true);

        SpineTrackEntry e = getTracker().playOnTrack(0, new AnimationParams("scene/tree/up_catch_bird", false, false, false, Float.NaN, 0.0f, 1.0f, false, false));
        // playOnTrack may return null, so the scene throws here rather than dereference the entry
        // below.
        if (e == null){
            throw new IllegalStateException("Required value was null.");
        }

        // 120 / 30.0f evaluates to 4.0, so playback goes on from that track time instead of from
        // zero.
        e.setTrackTime(120 / 30.0f);

    }

    public BirdHuntDemoScene() {
        super("CatDemoBirdHunt");
    }

}
