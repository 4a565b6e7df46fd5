package rs.lib.mp.gl.actor

/**
 * Transform applied to an actor's location. Taken by [Actor.setLocationTransform], which does not
 * use it.
 */
class LocationTransform
