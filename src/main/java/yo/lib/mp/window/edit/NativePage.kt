package yo.lib.mp.window.edit

/**
 * A step of the landscape editor run by the native (platform) UI rather than on the GL screen; it
 * ends itself with finish().
 */
abstract class NativePage : Page()
