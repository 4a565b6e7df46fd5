package result

import android.content.Intent
import bundles.bundleToMap
import state.ResultData

object ResultHelper {
    /** Gives [result] the values of the returned intent's extras. */
    fun attach(result: ResultData, data: Intent?) {
        result.data = data?.extras?.let { bundleToMap(it) } ?: emptyMap()
    }
}
