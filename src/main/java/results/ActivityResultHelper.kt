package results

import android.content.Intent
import ui.ActivityResult

/** Results of screens opened for a result. */
object ActivityResultHelper {
    /** Gives [result] the intent the screen answered with. */
    fun attachIntent(result: ActivityResult, data: Intent?) {
        result.data = data
    }
}
