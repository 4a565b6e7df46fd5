package app.context

import android.app.Application

/** The Application, once start-up has handed it over. */
object ApplicationContextAccess {
    var application: Application? = null

    fun hasApplication(): Boolean = application != null
}
