/*
 * Skinned container whose style name is always the fixed title "TopBar".
 */
package app.screen2

import rs.lib.mp.ui.SkinnedContainer

class TopBarView : SkinnedContainer(null) {
    private var title: String = "TopBar"
    override val styleName: String
        get() = title

    companion object
}
