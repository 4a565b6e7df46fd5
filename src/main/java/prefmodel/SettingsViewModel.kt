package prefmodel

import androidx.lifecycle.ViewModel

/** A settings model kept by the fragment's ViewModelProvider, so it survives configuration changes. */
class SettingsViewModel : ViewModel(), SettingsModel
