/*
 * Returns a new array that holds a clone of each given MovieClip, made by
 * DisplayUtil.cloneDisplayObject, in the same order.
 */
package app.skin

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip

object MovieClipArrayHelper {
    fun toMovieClips(s: Array<MovieClip>): Array<MovieClip> {
        val result = ArrayList<MovieClip>()
        s.forEach {
            result.add(DisplayUtil.cloneDisplayObject(it) as MovieClip)
        }
        return result.toTypedArray()
    }
}
