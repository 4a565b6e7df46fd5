package base

/** A settings screen's preference list, as the wallpaper settings name it. */
typealias BasePreferenceFragment = prefhost.HostPreferenceFragment
