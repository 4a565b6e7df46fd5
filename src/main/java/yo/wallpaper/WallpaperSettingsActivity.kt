/*
 * Shows and edits the live wallpaper's settings as a preference screen, and lets the user pick the
 * home landscape. The hosted SettingsFragment fills its switches from WallpaperSettings in
 * updatePreferences once HostApp is ready, and writes them back in applySettings when paused.
 * Values flow from the settings to the screen on start and from the screen to the settings on
 * pause. Picking a landscape starts the landscape organizer for a result on the activity.
 * handleLandscapeResult then writes the geo binding at once, or, for an existing content: path,
 * first runs a LandscapeLoadTask behind a blocking progress dialog and writes the binding from its
 * result.
 */
package yo.wallpaper

import landscape.LandscapeLoadTask
import ui.DisplayUtils
import ui.LandscapeOrganizer
import i18n.Localizer
import platform.Platform
import settings.WallpaperSettings
import base.BaseFragmentActivity
import base.BasePreferenceFragment
import host.HostApp
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import system.AppLog
import app.system.SystemContext
import rs.core.event.EventListener
import rs.core.file.FileUtils
import rs.core.log
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import yo.app.R
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.StoreUtil
import app.weather.isSuccess
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.ui.settings.AboutActivity

/**
 * Holds the landscape-loading state: the progress dialog, the running load task and the pending
 * binding extra. The organizer's result comes back to the activity, not to the fragment.
 */
class WallpaperSettingsActivity : BaseFragmentActivity() {
    /**
     * Non-null only while a dialog is shown; showProgressDialog checks it so a second dialog is
     * never stacked.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The most recently started landscape load. loadListener reads it to get resultPath when the
     * load finishes.
     */
    private var loadTask: LandscapeLoadTask? = null
    /**
     * Binding extra from the last organizer result that carried a selected id; it is passed to
     * GeoLandscapeBinding.write along with the id. A result without an id leaves the earlier value
     * in place.
     */
    private var geoLandscapeBinding: String? = null

    override fun doCreate(savedInstanceState: Bundle?) {
        super.doCreate(savedInstanceState)
        // While this screen is in front, the volume keys act on the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        title = Localizer.localize("Wallpaper")
    }

    override fun createFragment(savedInstanceState: Bundle?): SettingsFragment {
        return SettingsFragment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The organizer is started from the activity, so its result arrives here. Without a
        // fragment there is no screen for loadLandscape to refresh, so the result is dropped.
        if (!hasFragment()) return
        if (requestCode == ACTIVITY_REQUEST_CODE_LANDSCAPE) {
            handleLandscapeResult(resultCode, data)
        }
    }

    /**
     * Keys from wallpaper_settings are looked up with checkNotNull, so renaming or removing one in
     * the XML throws at runtime. The exceptions are full_screen, sound_category and
     * set_as_wallpaper, which are read as nullable.
     */
    class SettingsFragment : BasePreferenceFragment() {
        /**
         * Read from the launching intent; it decides which of set_as_wallpaper, vote and about
         * stay on screen.
         */
        private var inApp = false
        private var landscapeInfo: LandscapeSelection? = null
        /**
         * Stays false until updatePreferences has filled the switches. onPause checks it, so a
         * pause before then does not copy the XML defaults over the stored settings.
         */
        private var needsSave = false
        /**
         * Pending manifest load for a remote home landscape. While it is non-null,
         * updatePreferences will not start another.
         */
        private var manifestTask: RsTask? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.wallpaper_settings)
            val intent = requireActivity().intent
            inApp = intent.getBooleanExtra("inApp", false)
            // Titles are set only after HostApp is ready; until then the entries show their XML
            // titles.
            HostApp.whenReady(::setupTitles)
        }

        private fun setupTitles() {
            val root = findPreference<Preference>("root") as PreferenceScreen
            var preference = checkNotNull(findPreference<Preference>("set_as_wallpaper"))
            preference.title = Localizer.localize("Set As Wallpaper")
            // This entry's click listener is attached in onResume rather than here.
            if (!inApp) root.removePreference(preference)
            preference = checkNotNull(findPreference<Preference>("vote"))
            preference.title = Localizer.localize("Vote!")
            preference.summary = Localizer.localize("Vote for YoWindow, thank you") + " :)"
            preference.onPreferenceClickListener = this
            // Vote is dropped inside the app and on phones, so it appears only for a standalone
            // launch on a non-phone device.
            if (inApp || Platform.isPhone) root.removePreference(preference)
            preference = checkNotNull(findPreference<Preference>("about"))
            preference.title = Localizer.localize("About")
            preference.onPreferenceClickListener = this
            if (inApp) root.removePreference(preference)
            preference = checkNotNull(findPreference<Preference>("landscape"))
            preference.title = Localizer.localize("Landscape")
            preference.onPreferenceClickListener = this
            preference = checkNotNull(findPreference<Preference>("enable_animations"))
            preference.title = Localizer.localize("Enable animations")
            preference.summary = Localizer.localize("No animation - almost no battery power consumed.")
            preference.onPreferenceClickListener = this
            preference = checkNotNull(findPreference<Preference>("parallax_effect"))
            preference.title = Localizer.localize("Parallax effect")
            preference.summary = Localizer.localize("An illusion of 3D space when you tilt the device")
            preference = checkNotNull(findPreference<Preference>("darkGlass"))
            preference.title = Localizer.localize("Dark glass")
            preference.summary = Localizer.localize("App icons are easy to see")
            preference = checkNotNull(findPreference<Preference>("darkStatusBarBackground"))
            preference.title = Localizer.localize("Dark background under Status Bar")
            preference = checkNotNull(findPreference<Preference>("centered"))
            preference.title = Localizer.localize("Centered")
            preference = checkNotNull(findPreference<Preference>("fix_position"))
            preference.title = Localizer.localize("Fix position")
            preference = checkNotNull(findPreference<Preference>("full_screen"))
            preference.title = Localizer.localize("Full Screen")
            // full_screen is removed when orientation reads -1. This is why updatePreferences and
            // applySettings look it up as nullable.
            if (DisplayUtils.orientation == -1) {
                root.removePreference(preference)
            }
            val soundCategory = findPreference<Preference>("sound_category")
            soundCategory?.title = Localizer.localize("Sound")
            preference = checkNotNull(findPreference<Preference>("show_weather"))
            preference.title = Localizer.localize("Show weather")
        }

        /**
         * Target of HostApp.whenReady from onStart; it forwards to updatePreferences.
         */
        private fun updatePreferencesDeferred() {
            updatePreferences()
        }

        /**
         * Copies WallpaperSettings into the switches and shows the home landscape's manifest name
         * as the landscape summary. loadLandscape calls it after a direct binding write, and
         * manifestListener calls it after a successful manifest load.
         */
        fun updatePreferences() {
            needsSave = true
            var preference = findPreference<Preference>("enable_animations") as SwitchPreferenceCompat
            preference.isChecked = WallpaperSettings.enableAnimations
            HostApp.model.storage.getLandscapeFile("#home")
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            this.landscapeInfo = LandscapeSelection(landscapeId, false)
            // Stays empty, leaving the summary blank, when there is no manifest or the manifest
            // has no name.
            var landscapeTitle = ""
            if (landscapeInfo != null && landscapeInfo.hasManifest) {
                val manifestTitle = landscapeInfo.manifest.name
                if (manifestTitle != null) {
                    landscapeTitle = Localizer.localize(manifestTitle)
                }
            } else if (landscapeId.startsWith("http") || landscapeId.startsWith("https")) {
                // The manifest is already being loaded
                if (manifestTask != null) return
                // A remote id without a manifest starts a manifest load. While that load is
                // pending, the method returns early above, before the switches below are
                // refreshed, and manifestListener calls it again on success.
                val task = LandscapeManifestLoadTask(landscapeId)
                // The listener is attached and manifestTask is stored before start, because
                // manifestListener reads manifestTask with checkNotNull when the finish event
                // arrives.
                task.onFinishSignal.add(manifestListener)
                manifestTask = task
                task.start()
            }
            var preference2 = checkNotNull(findPreference<Preference>("landscape"))
            preference2.setSummary(landscapeTitle)
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("parallax_effect"))
            preference.isChecked = WallpaperSettings.parallax.isEnabled
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("darkGlass"))
            preference.isChecked = WallpaperSettings.darkGlass
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("darkStatusBarBackground"))
            preference.isChecked = WallpaperSettings.darkStatusBar
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("centered"))
            preference.isChecked = WallpaperSettings.centered
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("fix_position"))
            preference.isChecked = WallpaperSettings.fixPosition
            val fullScreenPreference = findPreference<SwitchPreferenceCompat>("full_screen")
            // The switch is the inverse of fullScreen.isEnabled, so checked means full screen is
            // off. applySettings inverts it back the same way.
            if (fullScreenPreference != null) fullScreenPreference.isChecked = !WallpaperSettings.fullScreen.isEnabled
            val soundPreference = checkNotNull(findPreference<SoundPreference>("sound"))
            // Volume is stored as a fraction and shown as a whole percent. For example, 0.75
            // becomes 75, while 0.756 truncates to 75 and applySettings later writes back 0.75.
            soundPreference.setValue((WallpaperSettings.sound.volume * 100).toInt())
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("show_weather"))
            preference.isChecked = WallpaperSettings.showWeather.isVisible
        }

        /**
         * Returns true only for set_as_wallpaper. Vote, about and landscape start their activities
         * but still return false.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            if ("vote".equals(key, ignoreCase = true)) {
                // Opens the store rating page. If no activity handles it, a fixed store URL is
                // tried; if that also fails, only the first exception is logged.
                val url = StoreUtil.getProductRatePageUrl()
                val intent = Intent("android.intent.action.VIEW")
                intent.data = Uri.parse(url)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val intent2 = Intent("android.intent.action.VIEW")
                    intent2.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free")
                    try {
                        startActivity(intent2)
                    } catch (e2: ActivityNotFoundException) {
                        AppLog.error(e)
                    }
                }
            } else if ("about".equals(key, ignoreCase = true)) {
                val intent = Intent(activity, AboutActivity::class.java)
                // With CLEAR_TOP, if AboutActivity is already in the task, the activities above it
                // are cleared instead of another copy being added on top.
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            } else if ("landscape".equals(key, ignoreCase = true)) {
                openLandscapeOrganizer()
            }
            if ("set_as_wallpaper".equals(key, ignoreCase = true)) {
                // Result code 7 asks the caller to set the wallpaper
                requireActivity().setResult(7)
                requireActivity().finish()
                return true
            }
            return false
        }

        override fun onDestroyView() {
            var tmp = manifestTask
            // Cancels a manifest load started by updatePreferences, so it is not left running once
            // the preference views are gone.
            if (tmp != null) tmp.cancel()
            super.onDestroyView()
        }

        override fun onPause() {
            // Writes happen on every pause after the first fill, so leaving by any route keeps the
            // user's changes.
            if (needsSave) {
                applySettings()
            }
            super.onPause()
        }

        override fun onResume() {
            super.onResume()
            val preference = findPreference<Preference>("set_as_wallpaper")
            // The entry may already have been removed for a standalone launch, so the lookup is
            // nullable.
            preference?.onPreferenceClickListener = this
        }

        override fun onStart() {
            log("WallpaperSettingsActivity.onStart()")
            super.onStart()
            // Refreshes on every start, so values changed elsewhere while the screen was stopped
            // show up on return.
            HostApp.whenReady(::updatePreferencesDeferred)
        }

        /**
         * The reverse of updatePreferences: every switch and the sound level go back into
         * WallpaperSettings, and YoModel.options.save() is called once at the end.
         */
        private fun applySettings() {
            var preference = checkNotNull(findPreference<SwitchPreferenceCompat>("enable_animations"))
            WallpaperSettings.enableAnimations = preference.isChecked
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("parallax_effect"))
            WallpaperSettings.parallax.isEnabled = preference.isChecked
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("darkGlass"))
            WallpaperSettings.darkGlass = preference.isChecked
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("darkStatusBarBackground"))
            WallpaperSettings.darkStatusBar = preference.isChecked
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("centered"))
            WallpaperSettings.centered = preference.isChecked
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("fix_position"))
            WallpaperSettings.fixPosition = preference.isChecked
            val fullScreenPreference = findPreference<SwitchPreferenceCompat>("full_screen")
            fullScreenPreference?.also { WallpaperSettings.fullScreen.setEnabled(!it.isChecked) }
            preference = checkNotNull(findPreference<SwitchPreferenceCompat>("show_weather"))
            WallpaperSettings.showWeather.isVisible = preference.isChecked
            val soundPreference = checkNotNull(findPreference<SoundPreference>("sound"))
            // Converts the percent back to a fraction; for example, 40 gives 0.4f.
            WallpaperSettings.sound.volume = soundPreference.value / 100f
            soundPreference.persistVolume()
            YoModel.options.save()
        }

        private fun openLandscapeOrganizer() {
            // The organizer is started from the activity, not the fragment, so its result comes to
            // the activity's onActivityResult under ACTIVITY_REQUEST_CODE_LANDSCAPE.
            val landscapeDir = checkNotNull(HostApp.model.storage.getLandscapeFile("#home"))
            val intent = LandscapeOrganizer.createIntent(landscapeDir)
            // Restricts resolution to an activity in this app's own package.
            intent.setPackage(requireActivity().packageName)
            intent.putExtra("openEnabled", true)
            requireActivity().startActivityForResult(intent, ACTIVITY_REQUEST_CODE_LANDSCAPE)
        }

        /**
         * Runs once per manifest load. It detaches itself and clears manifestTask so a later
         * updatePreferences may start a new load, then refreshes the screen only if the task
         * succeeded.
         */
        private val manifestListener = object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val task = checkNotNull(manifestTask)
                task.onFinishSignal.remove(this)
                manifestTask = null
                if (!task.isSuccess()) return
                updatePreferences()
            }
        }

        /**
         * Holds the resolved home landscape id with a remote flag; updatePreferences builds it
         * with remote set to false.
         */
        private class LandscapeSelection(
            private val landscapeId: String,
            private val remote: Boolean
        )
    }

    /**
     * Fires once per load. The listener removes itself, and only a non-null resultPath leads to
     * writing the binding. That work is posted to the main thread because it dismisses the dialog
     * and writes the binding from the task's callback. On failure or an empty result only the
     * dialog is dismissed.
     */
    private val loadListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // Reads the field rather than the event, so it acts on whichever load task was started
            // last.
            val task = loadTask
            if (task != null) {
                task.onFinishSignal.remove(this)
                // resultPath is read before posting, and the posted block uses this captured
                // value.
                val landscapePath = task.resultPath
                SystemContext.requireInstance().main.post {
                    dismissProgressDialog()
                    if (landscapePath != null) saveGeoBinding(landscapePath)
                }
            }
        }
    }

    /**
     * A null intent is logged. A non-OK result, such as the user backing out of the organizer, is
     * ignored without logging.
     */
    private fun handleLandscapeResult(resultCode: Int, intent: Intent?) {
        if (intent == null) {
            AppLog.info("onLandscapeOrganizerFinish(), intent is null, skipped")
            return
        }
        if (resultCode != RESULT_OK) return
        val landscapeId = intent.getStringExtra("selectedLandscapeId")
        // The binding extra is taken only when an id was selected. A null id still goes on to
        // loadLandscape, where saveGeoBinding writes nothing.
        if (landscapeId != null) geoLandscapeBinding = intent.getStringExtra("extra_geo_landscape_binding")
        loadLandscape(landscapeId)
    }

    /**
     * An id that resolves to an existing content: path is loaded first, and its binding is written
     * later from resultPath. Any other id is written as the binding at once, and the fragment is
     * refreshed.
     */
    private fun loadLandscape(landscapeId: String?) {
        val path = YoModel.landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        if (path != null && FileUtils.exists(path) && path.startsWith("content:")) {
            // loadTask is set before start so that loadListener can find it when the finish event
            // arrives.
            val task = LandscapeLoadTask(path).also { loadTask = it }
            task.onFinishSignal.add(loadListener)
            showProgressDialog()
            task.start()
            return
        }
        // Once the binding is written, the fragment rebuilds its summary from the new home
        // landscape. The cast below relies on createFragment returning a SettingsFragment.
        saveGeoBinding(landscapeId)
        (currentFragment as SettingsFragment).updatePreferences()
    }

    private fun saveGeoBinding(landscapeId: String?) {
        val bindingPath = HostApp.model.storage.geoBindingPath
        // Nothing is written for a null id. The binding extra may itself be null and is passed
        // through as is.
        landscapeId?.let { GeoLandscapeBinding.write(bindingPath, it, geoLandscapeBinding) }
    }

    private fun showProgressDialog() {
        if (progressDialog != null) return
        val dialog = ProgressDialog(this)
        dialog.setMessage(Localizer.localize("Please wait..."))
        // The dialog cannot be cancelled, so the user waits until loadListener dismisses it.
        dialog.setCancelable(false)
        dialog.isIndeterminate = true
        dialog.show()
        progressDialog = dialog
    }

    private fun dismissProgressDialog() {
        // Clearing the field lets showProgressDialog create a fresh dialog for the next load.
        progressDialog?.cancel()
        progressDialog = null
    }

    companion object {
        /**
         * Request code for the landscape organizer; onActivityResult matches results against it.
         */
        private const val ACTIVITY_REQUEST_CODE_LANDSCAPE = 1
    }
}
