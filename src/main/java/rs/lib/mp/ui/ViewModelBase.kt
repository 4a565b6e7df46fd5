package rs.lib.mp.ui

import androidx.lifecycle.ViewModel

/** A screen's view model: kept by its Activity across view changes, disposed when the Activity is done. */
abstract class ViewModelBase : ViewModel() {
    override fun onCleared() {
        onDispose()
    }

    /** Releases what the model holds: listeners, tasks, signals. */
    protected open fun onDispose() {
    }
}
