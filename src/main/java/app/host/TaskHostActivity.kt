/*
 * Postpones an activity's setup until its resources are ready, read from AsyncResources or from a
 * TaskAsyncAccess depending on the constructor used. onCreate shows an incompatibility dialog on
 * error; otherwise it registers an ActivityStartListener that tells the auth client about activity
 * starts, drops an unusable restored fragment, and runs or queues a ready callback. The callback
 * calls onHostReady, which marks the listener ready, calls the subclass's initHost and fills an
 * empty container through createFragment. replaceFragment and replaceFragmentAnimated later swap
 * the shown fragment, and started tracks the span from onStart to onStop.
 */
package app.host

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import rs.core.log
import rs.core.task.TaskAsyncAccess
import yo.lib.mp.model.StoreUtil
import action.Action
import common.AsyncResources
import debug.DebugFlags
import res.R
import app.system.SystemContext
import auth.AuthClientFactory
import platform.Platform
import i18n.Localizer
import logging.Log

/**
 * The TaskAsyncAccess constructors pass a null AsyncResources so readiness falls back to
 * taskAsyncAccess; the AsyncResources constructors leave taskAsyncAccess unset, so they need a
 * non-null argument.
 */
abstract class TaskHostActivity : AppCompatActivity {
    private val asyncResources: AsyncResources?
    private lateinit var taskAsyncAccess: TaskAsyncAccess

    constructor(asyncResources: AsyncResources?) : super() {
        this.asyncResources = asyncResources
    }

    /**
     * Delegates with a null AsyncResources so every readiness check goes to taskAsyncAccess.
     */
    constructor(taskAsyncAccess: TaskAsyncAccess) : this(null as AsyncResources?) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    /**
     * Constructor with container ID.
     */
    constructor(asyncResources: AsyncResources?, container: Int) : this(asyncResources) {
        this.container = container
    }

    /**
     * Constructor with container ID.
     */
    constructor(taskAsyncAccess: TaskAsyncAccess, container: Int) : this(null as AsyncResources?) {
        this.container = container
        this.taskAsyncAccess = taskAsyncAccess
    }
    /**
     * True between onStart and onStop; subclasses read it through isStarted.
     */
    private var started = false
    protected fun isStarted(): Boolean {
        return started
    }

    private var savedState: Bundle? = null
    /**
     * Subclasses can turn this off to skip the light navigation bar flag in onHostReady.
     */
    protected var fullscreenEnabled = true
    /**
     * Created in onCreate only when SystemContext has no error; onHostReady relies on it, which
     * holds because the error path returns before any ready callback exists.
     */
    private lateinit var onActivityStartListener: ActivityStartListener
    private var currentFragment: Fragment? = null
    private var ready = false

    /**
     * Contains UI container this activity holds
     */
    private var container: Int = -1
    /**
     * Runs right after super.onCreate and before the error check, so it runs even when the
     * incompatibility dialog is shown.
     */
    protected open fun onBeforeCreate(savedInstanceState: Bundle?) {}
    /**
     * Subclasses may override what a back press does when no fragment consumes it.
     */
    protected open fun handleBackPress() {
        finishOrGoBack()
    }

    /**
     * On Android 10 a task root with an empty back stack finishes after its transition
     * instead of using the default back handling.
     */
    @Suppress("DEPRECATION")
    private fun finishOrGoBack() {
        if (SDK_INT == Build.VERSION_CODES.Q && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        } else super.onBackPressed()
    }

    /**
     * Replace fragment with a new one.
     */
    protected fun replaceFragment(fragment: Fragment) {
        // Replaces whatever is in container; commit runs asynchronously, so getCurrentFragment
        // returns the new fragment before it is attached.
        currentFragment = fragment
        if (currentFragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(container, fragment).commit()
        }
    }

    fun replaceFragmentAnimated(fragment: Fragment) {
        currentFragment = fragment
        if (currentFragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            val enter = R.anim.enter
            val exit = R.anim.exit
            // Arguments are enter, exit, pop enter and pop exit; the pop pair reuses exit and
            // enter swapped.
            ft.setCustomAnimations(enter, exit, exit, enter).replace(container, fragment).commit()
        }
    }

    fun getCurrentFragment(): Fragment? {
        return currentFragment
    }

    protected abstract fun initHost(state: Bundle?)

    /** isResourcesReady(), as screens that read it as a property name it. */
    @get:JvmName("resourcesReady")
    val isResourcesReady: Boolean get() = isResourcesReady()

    fun isResourcesReady(): Boolean {
        return if (asyncResources != null) asyncResources.isReady else taskAsyncAccess.isReady
    }

    override fun finish() {
        log(javaClass.simpleName + ".finish()")
        super.finish()
    }

    /**
     * Until resources are ready the press goes straight to handleBackPress; afterwards a
     * BaseFragment in container gets the first chance and consumes the press by returning true.
     */
    override fun onBackPressed() {
        if (!isResourcesReady()) {
            handleBackPress()
            return
        }
        val fragment = if (container != -1) supportFragmentManager.findFragmentById(container) else null
        if ((fragment as? BaseFragment)?.onBackPressed() == true) {
            return
        }
        handleBackPress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBeforeCreate(savedInstanceState)
        savedState = savedInstanceState
        log(javaClass.simpleName + ".onCreate(): intent -> " + intent)
        // With an error no listener or ready callback is set up, so initHost never runs and the
        // dialog finishes the activity.
        if (SystemContext.errorMessage != null) {
            showIncompatibleDialog()
            return
        }

        // The listener dispatches only after onHostReady calls setReady(true), so the auth client
        // hears of a start that happened while resources loaded, and of every later start.
        onActivityStartListener = ActivityStartListener(lifecycle)
        onActivityStartListener.startSignal.add { _: Any? ->
            AuthClientFactory.client?.onActivityStart()
        }
        lifecycle.addObserver(onActivityStartListener)
        // Read once, so the cleanup and the ready branch below see the same value even if loading
        // finishes in between.
        val isResourcesReady = if (asyncResources != null)  asyncResources.isReady else taskAsyncAccess.isReady
        val fragment = if (container != -1) supportFragmentManager.findFragmentById(container) else null
        val isFragmentReusable = fragment !is BaseFragment || fragment.isReusable()
        // Example: after a process restart with resources still loading, the restored fragment is
        // removed with commitNow, and onHostReady later finds the container empty and calls
        // createFragment with the saved state.
        if (fragment != null && (!isResourcesReady || !isFragmentReusable)) {
            log(javaClass.simpleName + ".onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        // Only a fragment that stayed attached becomes currentFragment.
        fragment?.let { if (isResourcesReady) currentFragment = it }
        val onReadyCallback = object : Action {
            override fun run() {
                if (destroyed) {
                    return
                }
                ready = true
                onHostReady()
            }
        }

        if (isResourcesReady) {
            onReadyCallback.run()
        } else {
            if (asyncResources != null) {
                asyncResources.runWhenReady(onReadyCallback)
            } else {
                // The finish listener only writes a log line; readiness itself goes through
                // runWhenReady below. checkNotNull throws IllegalStateException if there is no
                // task.
                if (!taskAsyncAccess.isReady) {
                    if (debugLogging) {
                        log(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                    }
                    checkNotNull(taskAsyncAccess.task()).onFinishSignal.add { _: Any? ->
                        if (debugLogging) {
                            log(javaClass.simpleName, "taskAsyncAccess finished")
                        }
                    }
                }
                taskAsyncAccess.runWhenReady(onReadyCallback)
            }
        }
        // Flags are OR-ed in, so whichever of this and the light navigation bar flag in
        // onHostReady runs first, both stay set.
        if (Platform.isImmersiveModeEnabled) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    private var destroyed = false
    protected open fun onBeforeDestroy() {}
    protected open fun onAfterDestroy() {}
    override fun onDestroy() {
        if (debugLogging) {
            log(javaClass.simpleName + ".onDestroy()")
        }
        // A second onDestroy throws in debug builds and returns early otherwise.
        if (destroyed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // The hooks bracket super.onDestroy only when the host became ready.
        if (ready) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (ready) {
            onAfterDestroy()
        }
        // Drops the fragment reference after the framework has torn down.
        currentFragment = null
    }

    protected override fun onPause() {
        if (debugLogging) {
            log(javaClass.simpleName + ".onPause()")
        }
        super.onPause()
    }

    protected override fun onRestart() {
        super.onRestart()
        if (debugLogging) {
            log(javaClass.simpleName + ".onRestart()")
        }
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            log(javaClass.simpleName + ".onResume()")
        }
    }

    protected override fun onStart() {
        super.onStart()
        started = true
        if (debugLogging) {
            log(javaClass.simpleName + ".onStart()")
        }
    }

    override fun onStop() {
        // Cleared before super.onStop, so isStarted is already false while subclasses handle the
        // stop.
        started = false
        if (debugLogging) {
            log(javaClass.simpleName + ".onStop()")
        }
        super.onStop()
    }

    /**
     * Called from the ready callback, either inside onCreate or later when loading finishes.
     */
    private fun onHostReady() {
        if (debugLogging) {
            log(javaClass.simpleName, "onHostReady: $destroyed")
        }
        if (destroyed) {
            return
        }
        // Marked ready before initHost, so if the activity is already started the auth client is
        // notified before setup runs; if not, the next onStart notifies it.
        onActivityStartListener.setReady(true)
        initHost(savedState)
        if (SDK_INT >= Build.VERSION_CODES.Q && fullscreenEnabled) {
            if (!resources.getBoolean(R.bool.dark_navigation_bar)) {
                // The light navigation bar flag is OR-ed in, which keeps the immersive flag set in
                // onCreate.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        // Keeps a fragment already in the container; creates one only when it is empty and the
        // activity is not finishing.
        if (container != -1 && !isFinishing) {
            currentFragment = supportFragmentManager.findFragmentById(container)
            if (currentFragment == null) {
                restoreFragment()
            }
        }
    }

    /**
     * The button opens the StoreUtil product page in a new task and finishes this activity; any
     * dismissal finishes it too.
     */
    private fun showIncompatibleDialog() {
        val builder = AlertDialog.Builder(this)
        val title = ":( " + SystemContext.errorMessage
        val message = Localizer.translate("This version of the app is not compatible with your device.") + " " + Localizer.translate("Please, install YoWindow from Google Play.")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { _, _ ->
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            browserIntent.data = Uri.parse(StoreUtil.getProductPageUrl())
            startActivity(browserIntent)
            finish()
        }
        // Logged as an error each time the dialog is shown.
        Log.error(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        dialog.setOnDismissListener { dialog1: DialogInterface? -> finish() }
        dialog.show()
    }

    /**
     * savedState is cleared even when createFragment returns null, so later calls never see it
     * again.
     */
    private fun restoreFragment() {
        val fragment = createFragment(savedState)
        currentFragment = fragment
        if (currentFragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(container, fragment!!).commit()
        }
        savedState = null
    }

    /**
     * Returning null, as this default does, leaves the container empty.
     */
    protected open fun createFragment(state: Bundle?): Fragment? {
        return null
    }

    companion object {
        /**
         * JvmField exposes it as a plain static field; it gates the lifecycle log lines for all
         * instances.
         */
        @JvmField
        var debugLogging = false
        init {
            // Runs once when the class is first used, turning on AppCompat's vector drawable
            // loading from resources for the whole process.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
