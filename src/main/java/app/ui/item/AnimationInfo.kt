/*
 * Pairs an animation name with a float offset value.
 */
package app.ui.item

class AnimationInfo(val offset: Float, val animName: String)
