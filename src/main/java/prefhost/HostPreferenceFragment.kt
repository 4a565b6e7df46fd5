package prefhost

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import prefmodel.SettingsModel

/**
 * The preference list of a settings screen, from the XML resource given; every preference's click
 * goes to onPreferenceClick. Its settings model is made once, by createModel, when the fragment is
 * created.
 */
abstract class HostPreferenceFragment(private val preferencesResId: Int) : PreferenceFragmentCompat(),
    Preference.OnPreferenceClickListener {
    /** A list that loads its XML itself, in onCreatePreferences. */
    constructor() : this(0)

    protected lateinit var model: SettingsModel
        private set

    /** A list with no settings model of its own gets an empty one. */
    open fun createModel(): SettingsModel = object : SettingsModel {}

    override fun onCreate(savedInstanceState: Bundle?) {
        model = createModel()
        super.onCreate(savedInstanceState)
    }

    final override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        onCreatePreferences(savedInstanceState)
    }

    /** Loads the preferences from the XML resource. */
    open fun onCreatePreferences(bundle: Bundle?) {
        addPreferencesFromResource(preferencesResId)
    }

    /** A click on a preference without a click listener of its own goes to onPreferenceClick too. */
    override fun onPreferenceTreeClick(preference: Preference): Boolean =
        (preference.onPreferenceClickListener == null && onPreferenceClick(preference)) ||
            super.onPreferenceTreeClick(preference)

    /** Returns true when the click was handled; the base handles none. */
    override fun onPreferenceClick(preference: Preference): Boolean = false
}
