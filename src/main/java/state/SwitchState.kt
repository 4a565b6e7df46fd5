package state

/** A switch as a view model shows it: its item id, title, whether it can be used and whether it is on (null: unknown). */
class SwitchState(val id: Int, val title: String, val enabled: Boolean = true, val isChecked: Boolean? = null)
