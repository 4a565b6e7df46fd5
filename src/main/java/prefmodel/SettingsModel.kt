package prefmodel

/** The model behind a settings screen's preference list; it outlives the fragment's re-creation. */
interface SettingsModel
