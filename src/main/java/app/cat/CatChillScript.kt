/*
 * Idle behaviour that runs one randomly picked walk scene on each idle tick and sometimes restarts
 * itself. On start it may add a look-around scene while the cat stands.
 */
package app.cat

import animal.CatPose
import app.arena.ActivityResult
import random.RandomUtil
import kotlin.random.Random

class CatChillScript : CatScript("CatChill") {

    private var chillThreshold = 0.5f
    private var enabled2 = true

    private fun startFirstChill() {
        addScript(SniffWalkScene())
    }

    private fun startSecondChill() {
        addScript(TailWalkScene())
    }

    fun setEnabled(enabled: Boolean) {
        enabled2 = enabled
    }


    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    /**
     * Pairs of weight and action go to RandomUtil.pick. In winter the list holds only the sniff
     * walk; in other seasons the tail walk is added with the same weight.
     */
    override fun onIdle() {
        val chillList = arrayListOf(
                0.5f to { startFirstChill() }
        )

        if (landscapeView.context.seasonId != "winter") {
            chillList.add(0.5f to { startSecondChill() })
        }
        RandomUtil.pick(*chillList.toTypedArray()).invoke()

        if (Random.nextFloat() < chillThreshold) {
            startScript()
        }
    }

    override fun onStart() {
        if (!enabled2) return
        if (cat.pose == CatPose.STAND) {
            if (Random.nextFloat() < 0.5f) {
                addScript(LookAroundWalkScene())
            }
        }
    }
}
