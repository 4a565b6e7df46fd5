package yo.core.options

import yo.lib.mp.model.options.BillingOptions
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GameOptions

/** The root of the options tree: each child group is kept under its name in options.json. */
object RootOptions : OptionsGroup("root") {
    init {
        addChild(GeneralOptions)
        addChild(GeoLocationOptions)
        addChild(TimeOptions)
        addChild(GuideOptions)
        addChild(AdOptions)
        addChild(DebugOptions)
        addChild(DebugOptions2)
        addChild(BillingOptions)
        addChild(AppOptions)
        addChild(CoreOptions)
        addChild(GameOptions)
    }
}
