package ui

import android.widget.Toast
import cardstate.ToastMessage

/** The platform's values for the model's. */
object ResourceMapper {
    /** A message's duration as a Toast length. */
    fun toToastLength(duration: Int): Int = if (duration == ToastMessage.LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
