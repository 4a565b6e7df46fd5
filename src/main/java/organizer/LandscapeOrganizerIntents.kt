/*
 * write stores each field of an organizer result as an intent extra, and read rebuilds a result
 * from them, so the keys on both sides must stay in step. read uses the written result code when
 * it is present and otherwise derives one from the activity's result code.
 */
package organizer

import android.app.Activity
import android.content.Intent
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/** The organizer's result carried in the intent it returns to the main window. */
object LandscapeOrganizerIntents {
    private const val RESULT_CODE = "organizerResultCode"

    fun write(result: LandscapeOrganizerResult, intent: Intent) {
        intent.putExtra(RESULT_CODE, result.resultCode)
        intent.putExtra("landscapeId", result.landscapeId)
        intent.putExtra("selectedLandscapeId", result.selectedLandscapeId)
        intent.putExtra("geoLandscapeBinding", result.geoLandscapeBinding)
        // The binding also goes under a second key, which read never looks at.
        intent.putExtra("extra_geo_landscape_binding", result.geoLandscapeBinding)
        intent.putExtra("surpriseId", result.surpriseId)
        intent.putExtra("isLandscapeModified", result.isLandscapeModified)
        intent.putExtra("isLandscapeUnlocked", result.isLandscapeUnlocked)
        intent.putExtra("isLandscapeCreated", result.isLandscapeCreated)
    }

    /** The result the organizer wrote; with none (back pressed), a cancel (11). */
    fun read(resultCode: Int, intent: Intent?): LandscapeOrganizerResult {
        // Fallback when the intent has no code extra: a cancelled activity gives 11 and any other
        // result code 10, so RESULT_OK gives 10.
        val code = if (resultCode == Activity.RESULT_CANCELED) 11 else 10
        val result = LandscapeOrganizerResult(intent?.getIntExtra(RESULT_CODE, code) ?: code)
        // With no intent, only the code is set and every other field keeps its default.
        if (intent == null) return result
        result.landscapeId = intent.getStringExtra("landscapeId")
        result.selectedLandscapeId = intent.getStringExtra("selectedLandscapeId")
        result.geoLandscapeBinding = intent.getStringExtra("geoLandscapeBinding")
        result.surpriseId = intent.getStringExtra("surpriseId")
        result.isLandscapeModified = intent.getBooleanExtra("isLandscapeModified", false)
        result.isLandscapeUnlocked = intent.getBooleanExtra("isLandscapeUnlocked", false)
        result.isLandscapeCreated = intent.getBooleanExtra("isLandscapeCreated", false)
        return result
    }
}
