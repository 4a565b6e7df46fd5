/*
 * Hosts the landscape organizer and turns its outcome into an activity result. Whichever fragment
 * is shown gets a LandscapeOrganizerViewModel from ViewModelFactory whose result listener is
 * handleResult. That path writes the result into an Intent with LandscapeOrganizerIntents, maps
 * its code and finishes the activity. On a TV the fragment is a LandscapeBrowseFragment with an
 * activity-scoped view model. Elsewhere a LandscapeOrganizerFragment gets a view model scoped to
 * itself once its attach event fires.
 */
package yo.host.ui.landscape

import organizer.LandscapeOrganizerIntents
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.host.TaskHostActivity
import device.Device
import host.HostApp
import rs.core.event.EventListener
import state.LandscapeOrganizerViewModel
import village.organizer.LandscapeBrowseFragment
import yo.app.R
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerActivity : TaskHostActivity(HostApp.hostReadiness, R.id.fragment_placeholder) {
    /**
     * Assigned by initViewModel or initActivityViewModel; reading it before either has run throws,
     * because it is lateinit.
     */
    private lateinit var viewModel: LandscapeOrganizerViewModel

    private fun initViewModel(fragment: Fragment) {
        val viewModel = ViewModelProviders.of(fragment, ViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.setResultListener { handleResult(it) }
        this.viewModel = viewModel
    }

    private fun handleResult(result: LandscapeOrganizerResult) {
        returnResult(result)
    }

    /**
     * Codes 10 and 11 become the platform's OK and canceled codes; any other value, for example 3,
     * is passed through unchanged as 3.
     */
    private fun mapResultCode(result: LandscapeOrganizerResult): Int {
        return when (result.resultCode) {
            10 -> Activity.RESULT_OK
            11 -> Activity.RESULT_CANCELED
            else -> result.resultCode
        }
    }

    private fun returnResult(result: LandscapeOrganizerResult) {
        val intent = Intent()
        LandscapeOrganizerIntents.write(result, intent)
        setResultAndFinish(mapResultCode(result), intent)
    }

    override fun initHost(bundle: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        // When the fragment manager already holds a fragment, as after a recreate, its view model
        // listener is wired again here; when none is found, nothing is wired in this method.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        if (fragment is LandscapeBrowseFragment) {
            initActivityViewModel()
        } else if (fragment != null) {
            initViewModel(fragment)
        }
    }

    override fun createFragment(bundle: Bundle?): Fragment {
        if (Device.isTv()) return createTvFragment()
        val fragment = LandscapeOrganizerFragment()
        // The launching intent's extras become the fragment's arguments.
        fragment.arguments = intent.extras
        // Wiring waits for the attach event because a fragment-scoped ViewModelProvider needs the
        // fragment attached to an activity.
        fragment.attachEvent.add(object : EventListener<Fragment> {
            override fun onEvent(value: Fragment) {
                initViewModel(value)
            }
        })
        return fragment
    }

    /** On a TV the organizer is the TV browser, which takes the activity's view model. */
    private fun createTvFragment(): Fragment {
        initActivityViewModel()
        return LandscapeBrowseFragment()
    }

    /** The TV browser's view model, scoped to the activity, also after a recreate. */
    private fun initActivityViewModel() {
        val viewModel = ViewModelProviders.of(this, ViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.setResultListener { handleResult(it) }
        this.viewModel = viewModel
    }

    /**
     * setResult has to come before finish so that the code and intent reach the caller.
     */
    protected fun setResultAndFinish(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
        finish()
    }
}
