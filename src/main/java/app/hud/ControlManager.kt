/*
 * Holds the UI state shared by the controls of one RenderStage: the scale factor, a string-keyed
 * property map, the screen's layout registry, a focus manager and a deferred validation queue.
 * scheduleValidation queues a control, and a single SitTask later runs validateAllControls, which
 * groups queued controls by their topmost Control ancestor and validates each whole tree once.
 * Listeners of changed hear from notifyChanged. dispose tears down both focus state and pending
 * validation.
 */
package app.hud

import logging.Log
import rs.core.event.BooleanSignal
import rs.core.p
import rs.core.severe
import rs.core.thread.SitTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderStage
import app.display.ScaleFactor
import app.thread.Clock

class ControlManager(
    val stage: RenderStage
) {

    /**
     * The provider is read only on the first access of theme. A themeProvider assigned before that
     * read is the one used, and later assignments do not change the cached scale.
     */
    private val lazyTheme = lazy { themeProvider.getScale() }
    var themeProvider: ScaleProvider = ScaleProvider.DpiScaleProvider()

    val theme: ScaleFactor
        get() = lazyTheme.value

    @get:JvmName("pixelScale")
    val scale: Float
        get() = theme.pixelScale

    fun getScale(): Float = scale

    /** The UI's scale for the screen's density, as the weather info widgets name it. */
    @JvmName("getDpiScaleFn")
    fun getDpiScale(): Float = scale

    /** [scale], as the time bar's weather layer names it. */
    val dpiScale: Float get() = scale

    val changed = BooleanSignal()

    val focusManager = FocusManager(this)

    var properties: HashMap<String, Any> = HashMap()

    var rootScreen: ControlLayoutRegistry? = null

    /** [rootScreen]: the layouts of the screen's controls. */
    var screen: ControlLayoutRegistry?
        get() = rootScreen
        set(value) {
            rootScreen = value
        }

    @JvmName("setPropertiesFn")
    fun setProperties(value: HashMap<String, Any>) {
        properties = value
    }

    /** The pointer target and shown time the stage's controls share. */
    val sharedState = SharedUiState()


    private var pendingValidations: ArrayList<Control>? = null

    private var validationTask: SitTask? = null

    /**
     * A null key or a stored value that is not a Float gives NaN, while a missing key gives 1.0f.
     */
    fun getFloatProperty(s: String?): Float {
        if(s == null) return Float.NaN
        val o = getProperty(s) ?: return 1.0f
        if (o !is Float) {
            return Float.NaN
        }
        return o
    }

    /**
     * A null key, a missing key or a non-Int value all give -1.
     */
    fun getIntProperty(s: String?): Int {
        if(s == null) return -1
        val o = getProperty(s)
        if(o !is Int) {
            return -1
        }
        return o
    }

    fun getProperty(key: String): Any? {
        return properties[key]
    }

    fun requireScreen(): ControlLayoutRegistry {
        return checkNotNull(rootScreen)
    }

    /**
     * Climbs parents while they are Controls and returns the last one reached, so a control whose
     * parent is a plain container is its own root.
     */
    private fun findRootControl(control: Control): Control {
        var n: DisplayObjectContainer? = control
        var control = control
        while (true) {
            n = n?.parent
            if (n is Control) {
                control = n as Control
            } else {
                return control
            }
        }
    }

    /**
     * Each control is queued at most once per run. The task and list are created on first use, and
     * the task, bound to validateAllControls, is invalidated on every new entry.
     */
    fun scheduleValidation(control: Control) {
        var validationTask = this.validationTask
        if(validationTask == null) {
            validationTask = SitTask(this::validateAllControls, "RsControl.validateAllControls(), thread=${Clock.threadName()}")
            this.validationTask = validationTask
        }
        var pendingValidations = this.pendingValidations
        if(pendingValidations == null) {
            pendingValidations = ArrayList<Control>()
            this.pendingValidations = pendingValidations
        }
        if(pendingValidations!!.indexOf(control) != -1) return
        pendingValidations.add(control)
        validationTask.invalidate()
    }


    /**
     * Detaching the list first sends controls scheduled during validation into a fresh list for a
     * later run. Each pass validates the whole root tree of the first entry, which removes every
     * queued control inside that tree, or drops the entry when it has no stage.
     */
    private fun validateAllControls() {
        val list = pendingValidations ?: return
        pendingValidations = null
        if(list.size == 0) return
        var warningThrown = false

        var i = 200
        while(true) {
            val first = list[0]
            if (first.stage != null) {
                validateControlTree(list, findRootControl(first))
            } else {
                list.removeAt(0)
            }
            if (list.size == 0) {
                break
            }


            // The counter drops once per pass that leaves entries. From the 30th such pass (i2 =
            // 170) each pass logs an error, and at the 200th the loop stops without re-queuing the
            // remaining controls.
            val i2 = i - 1
            i = i2

            if(i2 <= 170) {
                val e = IllegalStateException("WARNING: UiManager.validateAllControls(), too many iterations, count=${200 - i2}");
                Log.error(e)
                warningThrown = true
            }
            if(i2 == 0) {
                Log.error(IllegalStateException("Infinite loop, terminated"))
                break
            }
        }
        if(warningThrown) {
            p("validateAllControls done")
        }
    }


    /**
     * The control is removed from the list before it is validated, so the outer loop never reaches
     * it again. A disposed control is skipped together with its subtree. A control without a
     * parent is not validated itself, but its Control children still are.
     */
    private fun validateControlTree(list: ArrayList<Control>, control: Control?) {
        val indexOf = list.indexOf(control)
        if(indexOf != -1) {
            list.removeAt(indexOf)
        }
        if(control == null) {
            severe("RsControl.validateControlTree(), control is null")
            return
        }
        if (!control.isDisposed) {
            if (control.parent != null) {
                control.validateNow()
            }
            val size = control.children.size
            for (i in 0 until size) {
                val child: DisplayObject = control.children[i]
                if(child is Control) {
                    validateControlTree(list, child)
                }
            }
        }
    }


    /**
     * Because the task and list are nulled, the next scheduleValidation builds both anew.
     */
    fun dispose() {
        focusManager.reset()
        this.validationTask?.cancel()
        this.validationTask = null
        pendingValidations?.clear()
        pendingValidations = null
    }

    fun notifyChanged() {
        this.changed.dispatch(null)
    }

    /** The UI's scale factor (theme). */
    fun scaleFactor(): ScaleFactor = theme
}
