/*
 * Sets horse-specific blend times between clips and exposes the activity's animal as a Horse.
 */
package app.horse

import village.cattle.CattleActivity

abstract class HorseTransitions:CattleActivity("horse") {

    protected val horse : Horse get() = animal as Horse

    /**
     * Checks run in order and the first match wins: walk/default to "tracks/kicks" gets 0.25 from
     * the "tracks/" rule, not the later 0.2, and run/end to the first step clip gets 0.4, not 0.2.
     */
    override fun getBlendTime(curName:String,nextName:String): Float {
        if (curName=="walk/default" && nextName=="walk/turn")
            return 0.2f
        if (curName=="walk/default" && nextName=="walk/end")
            return 0.1f
        if (curName== Horse.pastureAnims[2] || nextName==Horse.pastureAnims[2])
            return 0.8f
        if (curName=="walk/default" && nextName.startsWith("tracks/"))
            return 0.25f
        if (curName=="run/default" && nextName=="run/turn")
            return 0.5f
        if (curName=="run/default" && nextName=="run/end")
            return 0.25f
        if (curName=="run/end" && nextName== Horse.pastureAnims[0])
            return 0.4f
        if (nextName== Horse.pastureAnims[0])
            return 0.2f
        if (nextName== Horse.pastureAnims[3])
            return 0.2f
        if (nextName=="walk/turn")
            return 0.35f
        // Any pair not listed keeps the parent's blend time.
        return super.getBlendTime(curName, nextName)
    }



    companion object {
    }
}
