/*
 * Shows lights_mc only when the context reports darkness and the sleep monitor is not in its
 * "sleep" state. While the part is shown and the lights are visible, a timer re-rolls which window
 * groups are lit every one to two minutes. onStartShallow creates the monitors and timer, so it
 * must run before onAttach, which installs the season-based schedule, hooks the listeners and
 * starts the first cycle.
 */
package parts

import time.DateChangeMonitor
import time.SleepMonitor
import time.SleepState
import time.Timer
import app.season.landscape.FireplaceLandscapePart as RadarViewModel
import app.landscape2.LandscapePart
import scene.UpdateDelta
import scene.applyTint
import color.ColorTransformUtils
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import random.RandomSource

class WindowLightsPart(name: String) : LandscapePart(name) {
    private lateinit var sleepMonitor: SleepMonitor
    private lateinit var dateChangeMonitor: DateChangeMonitor
    private val dateChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSleepSchedule()
        }
    }
    private val sleepListener = object : EventListener<SleepState> {
        override fun onEvent(value: SleepState) {
            refreshLights()
        }
    }
    private lateinit var switchLightTimer: Timer
    /**
     * Scratch transform that applyTint refills on each refresh and that is multiplied into every
     * window's tint.
     */
    private val lightTint = ColorTransformUtils.create()

    /**
     * A hidden part or a hidden lights_mc stops the timer, so windows re-roll only while they can
     * be seen.
     */
    private fun updateSwitchTimer() {
        val vDic = displayObject as DisplayObjectContainer
        var enabled = isShown()
        val lightsMc = vDic.getChildByNameOrNull("lights_mc") as DisplayObjectContainer?
        if (lightsMc != null) {
            enabled = enabled && lightsMc.isVisible
        }
        if (enabled) {
            switchLightTimer.start()
        } else {
            switchLightTimer.stop()
        }
    }

    private fun refreshLights() {
        val lightsContainer = context2.lights
        val isDark = lightsContainer.isDark()
        val vDic = displayObject as DisplayObjectContainer
        val lightsMc = vDic.getChildByName("lights_mc") as DisplayObjectContainer

        var shouldBeVisible = isDark
        // The sleep state overrides darkness: during "sleep" hours the windows go dark.
        if (isDark && sleepMonitor.state == "sleep") {
            shouldBeVisible = false
        }
        if (shouldBeVisible != lightsMc.isVisible) {
            lightsMc.setVisible(shouldBeVisible)
        }

        // Hidden lights need no timer or tinting, so the method returns early.
        if (!shouldBeVisible) {
            switchLightTimer.stop()
            return
        }
        updateSwitchTimer()

        // Each window gets the fixed warm tint and is then multiplied by the scene light transform
        // computed here, so the windows follow the scene lighting.
        context2.applyTint(lightTint, 700f, "light")

        val tintColor = 0xFFEF7D

        var i = 0
        while (i < lightsMc.children.size) {
            val mc = lightsMc.getChildAt(i)
            val fs = mc.requestColorTransform()
            ColorTransformUtils.setTint(fs, tintColor)
            ColorTransformUtils.multiply(fs, lightTint, fs)
            mc.applyColorTransform()
            i++
        }
    }

    private fun rescheduleSwitchLightTimer() {
        val minDelaySec = 60f
        val maxDelaySec = 2f * 60f
        // For example, a random value of 0.5 gives 60 + 0.5 × 60 = 90 s, which becomes 90000 ms;
        // delays fall between 60 and 120 seconds.
        val delayS = minDelaySec + RandomSource.shared.nextFloat() * (maxDelaySec - minDelaySec)
        // Delay is cut to whole seconds before conversion to milliseconds
        val delayMs = delayS.toLong() * 1000
        switchLightTimer.setDelay(delayMs)
        // Stopping first lets updateSwitchTimer start the timer again under the new delay, or
        // leave it off while hidden.
        switchLightTimer.stop()
        updateSwitchTimer()
    }

    private fun randomizeWindowLights() {
        val vDic = displayObject as DisplayObjectContainer
        val lightsMc = vDic.getChildByName("lights_mc") as DisplayObjectContainer
        // Every group gets one coin flip, with about a 50% chance of being lit, shared by its windows.
        for (index in windowGroups) {
            val isOn = RandomSource.shared.nextFloat() < 0.5f
            for (i in index) {
                // The non-null assertion requires every window named in windowGroups to exist
                // under lights_mc.
                val windowMc = lightsMc.getChildByNameOrNull("window${i}_mc")!!
                windowMc.setVisible(isOn)
            }
        }
    }

    private fun updateLandscape() {
        refreshDescription()
    }


    private val switchLightListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            randomizeWindowLights()
            rescheduleSwitchLightTimer()
        }
    }

    private fun refreshDescription() {
        val s = CardRepository.describe(context2)
        val bodyMc = DisplayUtil.requireByPath(container, "body_mc")
        applyColor(bodyMc, 700f, s)
        // Refreshing the description also refreshes the lights, so every caller of this method
        // updates both.
        refreshLights()
    }

    private fun updateSleepSchedule() {
        val weatherState = context2.weather
        var sleepFromTimeHours: Float
        var sleepTillTimeHours: Float
        // Winter sleep runs from 2:00 to 10:00; otherwise it runs from 23:30 to 7:00, wrapping
        // past midnight.
        if (weatherState.season.isWinter()) {
            sleepFromTimeHours = 2f
            sleepTillTimeHours = 10f
        } else {
            sleepFromTimeHours = 23.5f
            sleepTillTimeHours = 7f
        }
        // The second state ends "sleep" at the wake hour, and any state other than "sleep" lets
        // refreshLights show the lights.
        val states = ArrayList<SleepState>()
        states.add(SleepState(sleepFromTimeHours, "sleep"))
        states.add(SleepState(sleepTillTimeHours, ""))
        sleepMonitor.setStates(states)
    }

    override fun onAttach() {
        // The schedule is set before listening, and updateLandscape sets the lights and timer
        // before the first random roll.
        updateSleepSchedule()
        sleepMonitor.stateChanged.add(sleepListener)
        dateChangeMonitor.dateChanged.add(dateChangeListener)
        updateLandscape()
        randomizeWindowLights()
        rescheduleSwitchLightTimer()
    }

    override fun onDetach() {
        sleepMonitor.stateChanged.remove(sleepListener)
        switchLightTimer.stop()
        dateChangeMonitor.dateChanged.remove(dateChangeListener)
    }

    override fun onDispose() {
        if (isStarted) {
            sleepMonitor.stop()
            dateChangeMonitor.stop()
            switchLightTimer.tick.removeListener(switchLightListener)
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A full update re-rolls the windows and redraws everything; otherwise only a text change
        // redraws the description and lights.
        if (delta.fullUpdate) {
            randomizeWindowLights()
            updateLandscape()
            return
        }
        if (delta.textChanged) {
            refreshDescription()
        }
    }

    override fun onSetVisible(value: Boolean) {
        updateSwitchTimer()
    }

    override fun onStartShallow() {
        val moment = context2.weather.moment
        sleepMonitor = SleepMonitor(moment)
        dateChangeMonitor = DateChangeMonitor(moment)

        val switchLightTimer = Timer(1000L, 1)
        switchLightTimer.tick.addListener(switchLightListener)
        this.switchLightTimer = switchLightTimer

        val view = RadarViewModel(700f)
        view.vectorX = 153f
        view.vectorY = 0f
        addChild2(view)
    }

    companion object {
        // Window numbers of the lights_mc children, switched in groups
        private val windowGroups = arrayOf(intArrayOf(1), intArrayOf(2), intArrayOf(6), intArrayOf(3, 4, 5))
    }

}
