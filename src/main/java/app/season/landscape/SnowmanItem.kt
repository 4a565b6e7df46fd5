/*
 * Drives a snowman sprite tree. createNode builds the node, sets up a sleep monitor, two eye
 * players and the blink timer, and registers listeners that onSpriteDetaching removes again. Each
 * timer tick plays one blink on both eyes and rearms the timer with a random delay. Sleep-state
 * changes either hold the eyes at frame 11 and stop the timer, or rewind the eyes and restart it.
 * On sprite attach, refreshAll sets which parts show for the date, recolors the snow and starts or
 * stops the timer.
 */
package app.season.landscape

import java.util.Calendar
import app.landscape2.AbstractSpriteTreeLoader
import app.ids.Random
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SpriteTree
import scene.UpdateDelta
import timing.CalendarFactory
import time.Clock
import timing.SleepMonitor
import timing.SleepState
import time.Timer
import debug.DebugFlags

/**
 * Winter snowman that gains parts in the days before December 24 and blinks while awake.
 */
class SnowmanItem(
    name: String,
    variant: String? = null,
) : AbstractSpriteTreeLoader("landscape/share/snowman", name, variant) {
    private var leftEyeBlinker: MovieClipPlayer? = null
    private var rightEyeBlinker: MovieClipPlayer? = null
    /**
     * Blink timer; its period is replaced by a random delay before each blink.
     */
    private val snowTimer = Timer(1000, 1)
    private lateinit var sleepMonitor: SleepMonitor

    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            leftEyeBlinker?.let {
                it.gotoStartFrame()
                // Frame 11 is the end frame for the blink; it plays through to there, then a
                // new random delay is scheduled.
                it.setEndFrame(11)
                it.setPaused(false)
                it.setReversed(false)
                // Both players are created together in createNode, so the right one is expected
                // whenever the left one exists.
                checkNotNull(rightEyeBlinker).let { itright ->
                    itright.gotoStartFrame()
                    itright.setEndFrame(11)
                    itright.setPaused(false)
                    itright.setReversed(false)
                }
            }
            scheduleNextBlink()
        }
    }

    private val sleepListener = object : EventListener<SleepState> {
        override fun onEvent(value: SleepState) {
            updateSleepState()
        }
    }

    private val seasonListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAttachment()
        }
    }

    init {
        setDistance(20f)
    }

    private fun scheduleNextBlink() {
        // The delay is a random value from 1500 to 4000, truncated to a Long, and is used as the
        // next timer period.
        val delay = Random.nextFloat(1500f, 4000f).toLong()
        snowTimer.period = delay
        snowTimer.reset()
    }

    private fun refreshAll() {
        if (spriteNode == null) return
        updateHeadParts()
        updateSnowEffect()
        updateTimerState()
    }

    private fun updateSleepState() {
        val sleeping = sleepMonitor.currentState() == "sleep"
        var leftBlinker = leftEyeBlinker
        var rightBlinker = rightEyeBlinker
        // Without both players (before createNode or after dispose) there is nothing to blink, so
        // the timer is stopped.
        if (leftBlinker == null || rightBlinker == null) {
            snowTimer.stop()
            return
        }
        if (sleeping) {
            // Sleeping eyes are held at frame 11, the same frame a blink ends on.
            leftBlinker.getMovieClip().gotoFrame(11)
            leftBlinker.setPaused(false)
            rightBlinker.getMovieClip().gotoFrame(11)
            rightBlinker.setPaused(false)
            snowTimer.stop()
        } else {
            leftBlinker.gotoStartFrame()
            rightBlinker.gotoStartFrame()
            // Starts the timer only when it is not already running, so repeated wake events don't
            // restart it.
            if (!snowTimer.isRunning()) {
                snowTimer.start()
            }
        }
    }

    private fun updateHeadParts() {
        val now = context2.time.now()
        val currentMonth = Clock.month(now)
        var partsCount = 7
        // Months from Clock.month are offset by one here, so only December (11 + 1 == 12) limits
        // the parts; every other month keeps all 7.
        if (currentMonth + 1 == 12) {
            val latitude = context2.time.hours()
            var lastDay = CalendarFactory.create().apply {
                clear()
                setTimeInMillis(Clock.toMillis(latitude))
                set(Calendar.MONTH, Calendar.DECEMBER)
                set(Calendar.DAY_OF_MONTH, 24)
            }
            // With showAllParts or DebugFlags.enabled, the date comes from a fresh calendar set to
            // December 24 instead of one built from context time.
            if (showAllParts || DebugFlags.enabled) {
                lastDay = CalendarFactory.create().apply {
                    set(Calendar.MONTH, Calendar.DECEMBER)
                    set(Calendar.DAY_OF_MONTH, 24)
                }
            }
            // The count is one more than the days Clock.daysBetween reports from now to six days
            // before December 24, that is, December 18.
            val daysToLastDay = Clock.daysBetween(now, lastDay.getTimeInMillis() - (6L * 24L * 3600L * 1000L)) + 1L
            partsCount = daysToLastDay.toInt()
        }
        // Clamps to 1..7: a count of 0 or below becomes 1, and 10 becomes 7.
        partsCount = minOf(7, maxOf(1, partsCount))
        if (showAllParts) {
            partsCount = 7
        }
        val node = checkNotNull(spriteNode)
        val head = node.getChildByName("head") as DisplayObjectContainer
        // Each part appears once the count reaches its threshold. With 4, button2, head, button1
        // and button3 show, while the eyes, smile, hands, nose and hat stay hidden.
        node.getChildByName("button2").setVisible(partsCount >= 2)
        head.setVisible(partsCount >= 3)
        node.getChildByName("button1").setVisible(partsCount >= 3)
        node.getChildByName("button3").setVisible(partsCount >= 4)
        head.getChildByName("leftEye").setVisible(partsCount >= 5)
        head.getChildByName("rightEye").setVisible(partsCount >= 5)
        head.getChildByName("smile").setVisible(partsCount >= 5)
        node.getChildByName("leftHand").setVisible(partsCount >= 5)
        node.getChildByName("rightHand").setVisible(partsCount >= 5)
        head.getChildByName("nose").setVisible(partsCount >= 6)
        node.getChildByName("hat").setVisible(partsCount >= 7)
        // Resyncs the eye frames and the timer once the eyes' visibility has been set.
        updateSleepState()
    }

    private fun updateSnowEffect() {
        val node = spriteNode ?: return
        applyColor(node, distance2, "snow")
    }

    private fun updateTimerState() {
        if (spriteNode == null) {
            return
        }
        val stopped = sleepMonitor.currentState() == "sleep"
        // The timer runs only while the item is playing and the monitor is not in the sleep state.
        if (!isPlaying() || spriteNode == null || stopped) {
            snowTimer.stop()
        } else {
            snowTimer.start()
        }
    }

    override fun onDispose() {
        // sleepMonitor is only assigned in createNode, which may never have run before dispose.
        if (this::sleepMonitor.isInitialized) {
            sleepMonitor.stop()
        }
        leftEyeBlinker?.dispose()
        leftEyeBlinker = null
        rightEyeBlinker?.dispose()
        rightEyeBlinker = null
        super.onDispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Model or visual changes re-evaluate attachment; state-only changes recolor the snow only
        // when a node exists.
        if (delta.modelChanged || delta.visualChanged) {
            updateAttachment()
            updateSnowEffect()
        } else if (spriteNode != null && delta.stateChanged) {
            updateSnowEffect()
        }
    }

    override fun onSetVisible(visible: Boolean) {
        updateTimerState()
    }

    override fun onSpriteAttached() {
        refreshAll()
    }

    override fun onSpriteDetaching() {
        snowTimer.tickEvent.remove(timerListener)
        snowTimer.stop()
        // Assumes createNode already ran, since sleepMonitor is read here without an isInitialized
        // check.
        sleepMonitor.stateEvent.remove(sleepListener)
        context2.seasonState().seasonEvent.remove(seasonListener)
    }

    override fun createNode(spriteTree: SpriteTree): DisplayObjectContainer {
        val child = spriteTree.getDisplayObjectForKeyOrNull("Snowman") as DisplayObjectContainer
        // State names must match the "sleep" string compared in updateSleepState and
        // updateTimerState.
        sleepMonitor = SleepMonitor(context2.time).apply {
            setStates(arrayListOf(
                SleepState(20f, "sleep"),
                SleepState(9f, "wake"),
            ))
        }
        context2.seasonState().seasonEvent.add(seasonListener)
        child.setScaleX(scale)
        child.setScaleY(scale)
        snowTimer.tickEvent.add(timerListener)
        sleepMonitor.stateEvent.add(sleepListener)

        val head = child.getChildByName("head") as DisplayObjectContainer
        val leftEye = head.getChildByName("leftEye") as MovieClip
        val rightEye = head.getChildByName("rightEye") as MovieClip
        // The eye frame rate scales inversely with DebugFlags.speed: a speed of 2 gives 15 fps,
        // and toInt truncates.
        val fps = (30f / DebugFlags.speed).toInt()
        leftEyeBlinker = MovieClipPlayer(leftEye).apply {
            setFrameRate(fps)
        }
        rightEyeBlinker = MovieClipPlayer(rightEye).apply {
            setFrameRate(fps)
        }
        return child
    }

    override fun shouldBeShown(): Boolean {
        // Shown only while attached, in winter, and with the season state enabled.
        return attached && context2.weather().season() == "winter" && context2.seasonState().isEnabled()
    }

    companion object {
        private var showAllParts: Boolean = false
    }
}
