package prefhost

import android.os.Bundle
import app.host.TaskHostActivity
import rs.core.task.TaskAsyncAccess
import yo.lib.mp.model.YoModel

/**
 * A settings screen: waits for the model's load (the options it edits), then shows the preference
 * fragment that createFragment gives, filling the window's content.
 */
abstract class PreferenceHostActivity : TaskHostActivity(TaskAsyncAccess { YoModel.loadTask }, android.R.id.content) {
    /** Subclasses call this first; the base screen needs no setup of its own beyond its fragment. */
    override fun initHost(state: Bundle?) {
    }
}
