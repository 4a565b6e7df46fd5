package app.system

/** Set when the first host activity is created: the program runs with its UI, not only a service or a widget. */
object SystemFlags {
    @JvmField
    var isEnabled = false
}
