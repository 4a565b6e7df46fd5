package yo.lib.mp.model.landscape.ui

/** A tab of landscape actions: its icon and its action buttons. */
class LandscapeActionCategory(val id: String) {
    var iconName: String = id
    var actions: List<LandscapeAction> = emptyList()
}
