package debug

import logging.Log
import rs.core.event.EventSignal

/**
 * Switches for debugging and for automated, screenshot and demo runs; all off in the program as
 * it ships, time at its normal speed.
 */
object DebugFlags {
    /** Debug build: extra checks, traces and diagnostics. */
    @JvmField
    var isDebug = false

    @JvmField
    var isLogEnabled = false

    @JvmField
    var isVerbose = false

    /** Tag of the advertising log lines. */
    const val logTag = "ads"

    @JvmField
    var adsLogEnabled = false

    /** Multiplies the speed of the animated life on the landscapes; 1 is real time. */
    @JvmField
    var timeSpeed = 1f

    /** The same speed, as the scenes name it. */
    val timeScale: Float
        get() = timeSpeed

    /** The animated life on the landscapes is paused (debug). */
    @JvmField
    var isPaused = false

    /** Run by an automated test. */
    @JvmField
    var isTestMode = false

    @JvmField
    var isScreenshotMode = false

    @JvmField
    var isPromoMode = false

    @JvmField
    var demoMode = false

    @JvmField
    var isRecordingMode = false

    @JvmField
    var isStaticMode = false

    @JvmField
    var isTrialMode = false

    @JvmField
    var isBeta = false

    @JvmField
    var isScaleTest = false

    @JvmField
    var isLowPower = false

    @JvmField
    var isFixedLandscape = false

    @JvmField
    var isPlayDisabled = false

    @JvmField
    var failFast = false

    @JvmField
    var offlineMode = false

    @JvmField
    var profileValidation = false

    @JvmField
    var forceDisabled = false

    @JvmField
    var forceHolidays = false

    @JvmField
    var forceSquare = false

    @JvmField
    var disableAnimations = false

    @JvmField
    var disableFeatures = false

    @JvmField
    var disableFocusSkins = false

    @JvmField
    var disableFlags = false

    @JvmField
    var disableMice = false

    @JvmField
    var disableHoles = false

    @JvmField
    var spawnSuppressed = false

    @JvmField
    var lifeSuppressed = false

    @JvmField
    var lightingDisabled = false

    @JvmField
    var minimalSea = false

    @JvmField
    var hidePrecipitation = false

    @JvmField
    var hideOverlays = false

    @JvmField
    var showFullPanel = false

    @JvmField
    var showForecastPlaceholder = false

    @JvmField
    var offsetHiddenHud = false

    @JvmField
    var hudShift = false

    /** Stops the animated life on the landscapes. */
    @JvmField
    val paused = Switch()

    @JvmField
    val actorsDisabled = Switch()

    @JvmField
    val insectsDisabled = Switch()

    @JvmField
    val ignoreActors = Switch()

    @JvmField
    val showCoordinatesTooltip = Switch()

    /** Dispatched with true or false when the actor pivots are shown or hidden. */
    @JvmField
    val showActorPivotsSignal = EventSignal()

    /** Writes a debug report with its details to the log. */
    @JvmStatic
    fun log(title: String, details: String) {
        Log.warning("$title, $details")
    }

    /** A switch that tells its listeners when it turns on or off. */
    class Switch {
        private val changed = EventSignal()

        var value = false
            set(v) {
                if (field == v) return
                field = v
                changed.dispatch(v)
            }

        fun onChange(listener: (Boolean) -> Unit) {
            changed.add(listener)
        }

        fun unsubscribe(listener: (Boolean) -> Unit) {
            changed.remove(listener)
        }
    }

    /** Reports layout values that can not be right (a negative box height). */
    @JvmField
    var validateChecks = false

    /** Requires the UI scale to be set before the HUD reads it. */
    @JvmField
    var checkDpi = false

    /** The program runs under a test (the host clears it at start). */
    @JvmField
    var isTestRun = false

    // Forms the landscapes' parts read the flags by.
    /** The speed of the animated life, [timeSpeed]. */
    val speed: Float get() = timeSpeed

    /** Debug tools are on. */
    val enabled: Boolean get() = isDebug

    /** Checks of states that should not happen (the same switch as [validateChecks]). */
    val checks: Boolean get() = validateChecks

    /** How much slower than real time the landscape's motions run, for debugging (1: real time). */
    @JvmField
    var scale = 1f

    /** How fast the animated life runs, [timeSpeed]. */
    fun speedFactor(): Float = timeSpeed
}
