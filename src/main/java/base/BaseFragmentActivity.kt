package base

/** A settings screen hosting one fragment, as the wallpaper settings name it. */
typealias BaseFragmentActivity = prefhost.PreferenceHostActivity
