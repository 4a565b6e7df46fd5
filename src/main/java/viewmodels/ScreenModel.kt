package viewmodels

import android.content.Context
import logging.LoggerFactory

/** The payment service's screen model (ServiceComponent.screenModel); nothing calls a member of it. */
class ScreenModel(val context: Context, val loggerFactory: LoggerFactory)
