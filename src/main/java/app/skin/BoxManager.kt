/*
 * Collects LayoutBox instances that need validation and validates them in one deferred pass on the
 * stage's thread. scheduleValidation adds a box to a pending set and invalidates a SitTask,
 * created on first use, whose body is validateAllBoxes. That pass takes the set, lifts each box to
 * its topmost LayoutBox ancestor and validates that whole subtree depth-first. Both scheduling and
 * the pass check the stage thread and throw when called from another thread, so the set and the
 * task are only touched from that thread.
 */
package app.skin

import logging.Log
import rs.core.log
import rs.core.severe
import rs.core.thread.SitTask
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderStage
import debug.DebugFlags
import time.Clock
import java.util.HashSet

open class BoxManager(private val stage: RenderStage) {

    /**
     * Created by the first schedule and dropped by cancelValidation, so the next schedule builds a
     * fresh task.
     */
    private var validateTask: SitTask? = null
    /**
     * Null when nothing is pending; validateAllBoxes detaches it, so boxes scheduled during a pass
     * land in a new set.
     */
    private var pendingBoxes: HashSet<LayoutBox>? = null

    /**
     * Walks up while the parents are LayoutBox and returns the last one; a box with no LayoutBox
     * parent, or no parent at all, is its own root.
     */
    private fun findRootBox(box: LayoutBox): LayoutBox {
        var n: DisplayObjectContainer? = box
        var root = box
        do {
            n = n!!.parent
            val box = n
            if (box !is LayoutBox) {
                break
            }
            root = box
        } while (true)
        return root
    }

    private fun validateAllBoxes() {
        if (!this.stage.threadController.isOnThread) {
            throw RuntimeException("Bad thread")
        }
        if (this.pendingBoxes != null) {
            var pendingBoxes = this.pendingBoxes!!
            this.pendingBoxes = null
            // Iteration budget: for 5 pending boxes it is 205, the error is logged once more than
            // 35 iterations have run, and "looping" is reported when 100 attempts remain, which is
            // after 105 iterations.
            val totalIterations = pendingBoxes.size + 200
            // remaining attempts before the loop is treated as infinite
            var iSafe = totalIterations
            var size = pendingBoxes.size
            val startCount: Int = size
            do {
                if (pendingBoxes.isEmpty()) {
                    return
                }
                // Any member will do, because validating from its root removes each box it reaches
                // in the same tree, so one iteration can clear several entries.
                val box = pendingBoxes.iterator().next() as LayoutBox
                pendingBoxes.remove(box)
                this.validateBox(pendingBoxes, this.findRootBox(box))
                iSafe--
                val count = totalIterations - iSafe
                if (count > startCount + 30) {
                    Log.error(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=$count, startCount=$startCount"))
                }
                if (iSafe == 100) {
                    severe("looping")
                }
            } while (iSafe != 0)
            Log.error(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after $totalIterations attempts, terminated"))
        }
    }

    /**
     * Removes the box first so the pass does not pick it again, then validates it and recurses
     * into LayoutBox children; a disposed, hidden or off-stage box is skipped together with its
     * subtree, whose entries stay in the set for later iterations.
     */
    private fun validateBox(set: HashSet<LayoutBox>, box: LayoutBox) {
        set.remove(box)
        val startTime = Clock.now()
        if (!box.isDisposed && box.isOnStageVisible && box.isOnStage()) {
            box.validateNow()
            if (DebugFlags.profileValidation) {
                val deltaTime = Clock.now() - startTime
                if (deltaTime > 0) {
                    log("box.validate(), name=$box ${deltaTime}")
                }
            }
            for (i in 0 until box.children.size) {
                val each = box.getChildAt(i)
                if (each is LayoutBox) {
                    validateBox(set, each)
                }
            }
        }
    }


    /**
     * Keeps pendingBoxes, so boxes already queued are handled by the task that the next
     * scheduleValidation creates.
     */
    fun cancelValidation() {
        validateTask?.cancel()
        validateTask = null
    }

    fun scheduleValidation(box: LayoutBox) {
        if (this.stage.threadController.isOnThread) {
            var validateTask = this.validateTask
            if (validateTask == null) {
                validateTask = SitTask(::validateAllBoxes, "RsBoxManager.validateAllBoxes()")
                this.validateTask = validateTask
            }
            var pendingBoxes = this.pendingBoxes
            if (pendingBoxes == null) {
                pendingBoxes = HashSet()
                this.pendingBoxes = pendingBoxes
            }
            pendingBoxes!!.add(box)
            // Each schedule invalidates the same task, so boxes queued together are handled by the
            // one pass it wraps.
            validateTask!!.invalidate()
        } else {
            // Off-thread calls record the renderer name and both thread controllers before
            // throwing, to help trace the mismatch.
            log("before the crash")
            val e = Log
            e.putString("stage.renderer.name", this.stage.renderer.name)
            e.putString("currentThreadController", app.thread.Clock.threadController.toString())
            e.putString("mainThreadController", app.thread.Clock.mainThread.toString())
            throw IllegalStateException("Thread mismatch")
        }
    }

}
