package ads.core

/*
 * The ad models' base types and the parts of an ad that the models (NapTask, PlayableAd,
 * AbstractSlot, SettingsCopy) only hold: no file reads a member of the parts, so each is a plain
 * class.
 */

/** An ad's model: NapTask's ad data, under the name the models extend. */
abstract class AdBaseModel : NapTask()

/** An ad's settings model, which SettingsCopy copies field by field. */
open class SettingsModel : AdBaseModel()

/** An ad's format; a SettingsCopy starts as SETTINGS. */
enum class AdFormat { DEFAULT, SETTINGS }

/** The owner of an AbstractSlot. */
class ChickenScript

/** A playable ad's companion slot. */
class CompanionSlot

/** One item of a playable ad. */
class PlayableItem

/** A playable ad's video settings. */
class VideoConfig

/** How an ad's view is shown. */
class ViewConfig

/** One ad's settings (NapTask.getSettings), made with the ad. */
class SettingsHolder {
    companion object {
        @JvmStatic
        fun newInstance() = SettingsHolder()
    }
}
