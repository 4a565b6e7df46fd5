package info

import android.content.Context

/** The payment domain's info provider (AppComponent.createInfoProvider); nothing calls a member of it. */
class InfoProvider(val context: Context)
