/*
 * Scripts a man's stay on a bench seat as a set of countdown timers, where -1 means a timer is
 * off. onStart either sits the man at once, or plays the front pose and sits him when walkTimer
 * runs out. Sitting starts the sit and look timers, plus the idle timer while the bench refuses
 * sitting. When the sit or idle timer runs out, or the landscape changes, the man is put in front,
 * and the short turn timer then ends the script. onFinish notifies the bench listener unless
 * cancelled, then releases the seat.
 */
package app.bench

import base.Range
import rs.core.event.ContextEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.PointerEvent
import app.ids.Random
import scene.UpdateDelta
import yo.nativeland.shared.town.man.StreetLife

/**
 * The seat must already have an occupant; a vacant seat makes construction fail.
 */
class SeatWalk(private val bench: Bench, private val seat: Seat) : StreetLife(
    seat.occupant
    ?: error("Required value was null.")
) {

    companion object {
        /**
         * Ranges are in the units of the dt passed to updateTimers; blinkRange fixes the turn
         * delay at 200.
         */
        private val idleRange = Range(10 * 1000, 60 * 1000)
        private val sitRange = Range(10 * 1000, 60 * 1000)
        private val lookRange = Range(5 * 1000, 20 * 1000)
        private val blinkRange = Range(200, 200)
    }

    var sitPose = false
    private var finishPending = false
    private var walkTimer = -1L
    private var sitTimer = -1L
    private var idleTimer = -1L
    private var lookTimer = -1L
    private var turnTimer = -1f
    override fun onLandscapeChanged(e: PointerEvent) {
        placeInFront()
    }

    /**
     * Restores walking and unsubscribes before releasing the seat, which clears occupant and
     * isSitting.
     */
    override fun onFinish() {
        man.setWalkEnabled(true)
        man.getContext().eventDispatcher.remove(listener)
        if (!isCancelled) {
            val seatListener = bench.seatListener
            seatListener?.onSeatOccupied(seat, man)
        }
        bench.releaseSeat(seat)
    }

    override fun onStart() {
        seat.isSitting = true
        man.getContext().eventDispatcher.add(listener)
        // sitPose skips the walk and seats the man at once.
        if (sitPose) {
            sitDown()
        } else {
            startWalking()
        }
        val streetLife = man.getStreetLife()
        if (!streetLife.contains(man)) {
            streetLife.add(man)
        }
    }

    /**
     * Each active timer counts down by dt and acts once it drops below zero. Example: walkTimer
     * 250 with dt 100 reads 150, then 50, then -50, and sitDown runs on that third call. The look
     * timer restarts itself. The turn timer only sets a flag, so finish() runs after every timer
     * in the same pass is handled.
     */
    override fun updateTimers(dt: Long) {
        if (walkTimer != -1L) {
            walkTimer -= dt
            if (walkTimer < 0) {
                walkTimer = -1L
                sitDown()
            }
        }
        if (sitTimer != -1L) {
            sitTimer -= dt
            if (sitTimer < 0) {
                sitTimer = -1L
                placeInFront()
            }
        }
        if (idleTimer != -1L) {
            idleTimer -= dt
            if (idleTimer < 0) {
                idleTimer = -1L
                placeInFront()
            }
        }
        if (turnTimer != -1f) {
            turnTimer -= dt
            if (turnTimer < 0) {
                turnTimer = -1f
                markFinished()
            }
        }
        if (lookTimer != -1L) {
            lookTimer -= dt
            if (lookTimer < 0) {
                lookTimer = Random.nextInRange(lookRange)
                resetPose()
            }
        }
        if (finishPending) {
            finishPending = false
            finish()
        }
    }

    /**
     * Seats the man: walking off, random mirroring, x from the seat, y projected from the bench
     * height and depth, z at the depth, direction 4.
     */
    private fun sitDown() {
        man.setWalkEnabled(false)
        man.getPoseController().setMirrored(kotlin.random.Random.nextFloat() < 0.5f)
        man.setWorldX(seat.seatX)
        val projector = man.getProjector()
            ?: error("Required value was null.")
        man.setWorldY(projector.toWorld(bench.height, bench.depth))
        man.setWorldZ(bench.depth)
        man.setDirection(4)
        sitTimer = Random.nextInRange(sitRange)
        lookTimer = Random.nextInRange(lookRange)
        updateIdleTimer()
    }

    private fun startWalking() {
        var poseController = man.getPoseController()
        val pose = "Front"
        poseController.play(pose)
        var animation = poseController.getController().getAnimation()
        animation.setStyle("default")
        walkTimer = 250
    }

    private fun resetPose() {
        var poseController = man.getPoseController()
        if (!poseController.mirrorLocked) poseController.setMirrored(false)
    }

    private fun markFinished() {
        finishPending = true
    }

    /**
     * Rechecks the idle timer only for updates with all or weather set, since whether the bench
     * allows sitting depends on the weather and sun.
     */
    private val listener = EventListener { e: ContextEvent ->
        val delta = e.data as UpdateDelta
        if (!delta.all && !delta.weather) return@EventListener
        updateIdleTimer()
    }

    /**
     * Stands the man up at world y 0 and stops the look timer; the turn timer then ends the script
     * 200 later.
     */
    private fun placeInFront() {
        if (lookTimer != -1L) lookTimer = -1L
        man.setWorldY(0f)
        man.getPoseController().play("Front")
        turnTimer = Random.nextInRange(blinkRange).toFloat()
    }

    /**
     * Starts the idle timer when sitting becomes disallowed and none is running, and cancels it
     * when sitting is allowed again; otherwise the timer is left alone. So a man caught by rain
     * stands up after 10 000 to 60 000 units unless the weather clears first.
     */
    private fun updateIdleTimer() {
        val idle = bench.canSitNow()
        if (idle == (idleTimer == -1L)) return
        if (idle) {
            idleTimer = -1L
            return
        }
        idleTimer = Random.nextInRange(idleRange)
    }
}
