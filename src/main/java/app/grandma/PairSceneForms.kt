package app.grandma

import landscape.spine.SpineActor
import rs.lib.mp.gl.actor.Actor

/* The forms the two-character scenes of this package call on their actors. */

/** Whether the actor (a spine actor) is in, or going to, the activity [activityId]. */
fun Actor.isActivityActive(activityId: String): Boolean = (this as SpineActor).isActivityActive(activityId)

/** Enters the activity the actor is going to. */
fun Actor.enterGoingActivity2() = (this as SpineActor).enterGoingActivity()

/** The activity the actor is still going to, null once entered. */
val SpineActor.goingActivity2: String?
    get() = goingActivity
