/*
 * Base grazing activity. At init it raises the head and stops walking in parallel. On each idle it
 * may end, do a stop-and-eat-up sequence, or queue head eating with an optional delay and a
 * looping scripted walk. On exit it requires ground level, queues a head lowering and then stands.
 */
package village.cattle

import actor.command.ScriptedWalk
import actor.command.StandCommand
import actor.command.StopWalkCommand
import app.arena.ActivityResult
import app.command.ParallelCommand
import script.Script
import kotlin.random.Random

abstract class GrazeActivity(id: String) : CattleActivity(id) {

    /**
     * By default there is a 2% chance per idle that the activity ends on its own.
     */
    private var grazeThreshold = 0.02f
    protected open val isGrazeDisabled: Boolean
        get() = false

    fun setGrazeThreshold(threshold: Float) {
        grazeThreshold = threshold
    }

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun beforeStart() {
        head.commandProcessor.reset()
        val b = CattleHead.HeadLiftCommand(3)
        val commands = arrayOf(CattleHeadCommand(b), StopWalkCommand())
        add(ParallelCommand(*commands))
    }

    /** The graze's start: its head lifts and its walk stops before its first idle. */
    override fun doInit() {
        super.doInit()
        beforeStart()
    }

    override fun onIdle() {
        val b = Random.Default
        // Because isGrazing means not standing, a cattle that is not standing ends the activity at
        // the next idle.
        if (b.nextFloat() < grazeThreshold || cattle.isGrazing()) {
            finish()
            return
        }

        if (isGrazeDisabled) {
            return
        }

        // This is a fresh draw, so an eat-up happens on 5% of the idles that get this far.
        if (b.nextFloat() < 0.05f) {
            add(StopWalkCommand())
            head.add(CattleHead.HeadLiftCommand(4))
            add(CattleHeadCommand(head.HeadEatUpCommand()))
            addCallback { script -> startGrazeIfIdle(this, script as Script) }
            return
        }

        head.queueEatUp()
        if (b.nextFloat() < 0.8) {
            // 80% of these idles add a delay. A fifth of those wait from 5000 up to but not
            // including 10000 ms, and the rest wait from 500 up to but not including 4000 ms.
            val ms = if (b.nextFloat() < 0.2) {
                b.nextLong(5000L, 10000L)
            } else {
                b.nextLong(500L, 4000L)
            }
            addDelay(ms)
        }

        val walk = ScriptedWalk.create(1)
        walk.arrived = true
        walk.loops = true
        walk.stopTrack = true
        add(walk)
    }

    override fun onExit() {
        super.onExit()
        // Throws IllegalArgumentException unless the animal is at world Y 0.
        require(animal.worldY == 0f)

        // Mode 4 ends with isHeadDown set to true.
        head.add(CattleHead.HeadLiftCommand(4))
        add(StandCommand())
    }

    protected val head: CattleHead
        get() = cattle.head

    companion object {
        private fun startGrazeIfIdle(grazer: GrazeActivity, script: Script) {
            if (!grazer.isFinished()) {
                grazer.add(StandCommand())
            }
        }
    }

}
