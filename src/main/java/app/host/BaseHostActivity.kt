/*
 * Postpones an activity's setup until shared asynchronous resources are loaded. onCreate drops a
 * restored fragment in the container if resources are not loaded yet or the fragment refuses
 * reuse, then runs a ready callback at once or queues it on asyncResources. The callback sets
 * ready and calls onHostReady. onHostReady shows an incompatibility dialog when SystemContext
 * holds an error; otherwise it calls the subclass's initHost and fills an empty container through
 * createFragment. Back presses and destruction both behave differently before and after readiness.
 */
package app.host

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.UninitializedPropertyAccessException
import rs.core.log
import rs.core.thread.MainThreadController
import yo.lib.mp.model.StoreUtil
import action.Action
import common.AsyncResources
import debug.DebugFlags
import res.R
import app.system.SystemContext
import app.system.SystemFlags
import app.system.SystemTrace
import i18n.Localizer
import logging.Log

/**
 * Subclasses must implement initHost; passing a containerId through the second constructor lets
 * this class find, reuse or create the fragment shown in that view.
 */
abstract class BaseHostActivity(private val asyncResources: AsyncResources) : FragmentActivity() {
    /**
     * Instance state from onCreate, handed to initHost and createFragment and cleared once a
     * fragment has been created from it.
     */
    private var savedState: Bundle? = null
    /**
     * Set by the ready callback; onDestroy calls its before and after hooks only while this is
     * true.
     */
    private var ready = false
    /**
     * Stops a late ready callback from setting up a destroyed activity and makes a second
     * onDestroy return early.
     */
    private var destroyed = false
    private var currentFragment: Fragment? = null
    /**
     * -1 means no container, which turns off every fragment lookup and creation in this class.
     */
    private var containerId: Int = -1
    protected val className : String? = this::class.simpleName

    private var fullscreenEnabled = true

    constructor(asyncResources: AsyncResources, containerId: Int): this(asyncResources) {
        this.containerId = containerId
    }

    init {
        log("YoFragmentActivity()")
        SystemFlags.isEnabled = true
    }

    protected fun handleBackPress() {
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
     * Called from the ready callback, either inside onCreate or later when asyncResources become
     * ready.
     */
    private fun onHostReady() {
        log("${javaClass.simpleName}.onHostReady(): $destroyed")
        if (destroyed) {
            return
        }
        // With an error, initHost never runs; the dialog finishes the activity when its button is
        // pressed or when it is dismissed.
        if (SystemContext.errorMessage != null) {
            showIncompatibleDialog()
            return
        }
        initHost(savedState)
        if (SDK_INT >= Build.VERSION_CODES.Q && fullscreenEnabled) {
            if (!resources.getBoolean(R.bool.dark_navigation_bar)) {
                // The light navigation bar flag is OR-ed in, which keeps the other flags.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        // A fragment kept from onCreate stays; a new one is made only when the container is empty
        // and the activity is not finishing.
        if (containerId != -1 && !isFinishing) {
            currentFragment = supportFragmentManager.findFragmentById(containerId)
            if (currentFragment == null) {
                restoreFragment()
            }
        }
    }

    /**
     * Returning null, as this default does, leaves the container empty.
     */
    protected open fun createFragment(bundle: Bundle?): Fragment? {
        return null
    }

    protected fun onBeforeDestroy() {
    }

    protected fun onAfterDestroy() {
    }

    fun isResourcesReady(): Boolean {
        return asyncResources.isReady
    }

    override fun finish() {
        log("${javaClass.simpleName}.finish()")
        super.finish()
    }

    /**
     * Until resources are ready no fragment is asked; afterwards a BaseFragment in the container
     * can consume the press by returning true. With containerId -1 the press always goes to
     * handleBackPress.
     */
    override fun onBackPressed() {
        if (!isResourcesReady()) {
            handleBackPress()
            return
        }

        val fragment = if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null
        if (fragment is BaseFragment) {
            if (fragment.onBackPressed()) {
                return
            }
        }

        handleBackPress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        SystemTrace.trace("${javaClass.simpleName}.onCreate()")

        // Read once, so the fragment cleanup and the ready branch below agree even if loading
        // finishes in between.
        val isResourcesReady = asyncResources.isReady
        val fragment = if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null
        // Fragments that are not BaseFragment count as reusable; only a BaseFragment can refuse
        // through isReusable.
        val isFragmentReusable = fragment !is BaseFragment || fragment.isReusable()
        // Example: resources ready and a reusable restored fragment keeps it; resources not ready
        // removes it at once with commitNow, so onHostReady later finds an empty container and
        // creates a fresh fragment.
        if (fragment != null && (!isResourcesReady || !isFragmentReusable)) {
            log("${javaClass.simpleName}.onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }

        if (isResourcesReady) {
            // Only a fragment that survived the removal above becomes currentFragment.
            fragment?.let { currentFragment = it }
        }

        // Shared by both branches below, so onHostReady runs the same way whether resources were
        // ready now or become ready later.
        val onReadyCallback = object: Action {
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
            // Waiting needs MainThreadController; if it is not set, the presence of a
            // SystemContext instance is logged and onCreate fails with IllegalStateException.
            try {
                // Throws when the main thread controller has not been initialized yet
                MainThreadController.instance
            }
            catch (e: UninitializedPropertyAccessException) {
                Log.putString("Host.yoWindowApplicationOnCreateIsCalled", runCatching { SystemContext.requireInstance() }.getOrNull().toString())
                throw IllegalStateException("mainThreadController is not initialized")
            }

            asyncResources.runWhenReady(onReadyCallback)
        }
    }

    override fun onDestroy() {
        if (loggingEnabled) {
            log("${javaClass.simpleName}.onDestroy()")
        }
        // A second onDestroy throws in debug builds and is ignored otherwise.
        if (destroyed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // The hooks bracket super.onDestroy only when the host reached ready.
        if (ready) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (ready) {
            onAfterDestroy()
        }
        currentFragment = null
    }

    override fun onPause() {
        if (loggingEnabled) {
            log("${javaClass.simpleName}.onPause()")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (loggingEnabled) {
            log("${javaClass.simpleName}.onResume()")
        }
    }

    override fun onStart() {
        super.onStart()
        if (loggingEnabled) {
            log("${javaClass.simpleName}.onStart()")
        }
    }

    override fun onStop() {
        if (loggingEnabled) {
            log("${javaClass.simpleName}.onStop()")
        }
        super.onStop()
    }

    protected abstract fun initHost(savedState: Bundle?)

    /**
     * The title is built from SystemContext.errorMessage and the texts from Localizer; the button
     * opens the StoreUtil product page in a new task and finishes this activity.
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
        Log.error(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        // Any dismissal also finishes the activity, so it never stays open without setup.
        dialog.setOnDismissListener { finish() }
        dialog.show()
    }

    /**
     * When createFragment returns null nothing is attached and savedState is kept.
     */
    private fun restoreFragment() {
        val fragment = createFragment(savedState) ?: return
        currentFragment = fragment
        // commit runs asynchronously, so currentFragment points to the fragment before it is
        // attached.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
        savedState = null
    }

    companion object {
        /**
         * Shared by all instances; gates the lifecycle log lines.
         */
        private var loggingEnabled = false

        init {
            // Runs once when the class is first used, turning on AppCompat's vector drawable
            // loading from resources for the whole process.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
