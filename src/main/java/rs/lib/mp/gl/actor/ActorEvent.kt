package rs.lib.mp.gl.actor

import rs.core.event.Event

/**
 * Event about an actor, such as [Actor.EVENT_EXIT] or "disposed".
 */
class ActorEvent(type: String, val actor: Actor) : Event(type)
