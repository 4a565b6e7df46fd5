/*
 * Holiday badge whose icon and number depend on how many days the current moment lies from a
 * yearly target date. It recomputes on every full moment change and every day tick. refreshDisplay
 * sets the active flag, the icon and label visibility and the label text, then invalidates so
 * updateLayout places them. The listeners registered in init are removed in doDispose.
 */
package app.badge

import app.screen.BaseScreen
import app.skin.TextShadow
import java.util.Calendar
import time.Clock
import moment.MomentDelta
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.SubTextureImage
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import weather2.WeatherStage

class MomentBadge(private val view: BaseScreen) : Badge() {
    private var active: Boolean = false

    private val holyIcon: SubTextureImage
    private val label: LabelText
    private val labelHeight: Float

    private val momentListener: EventListener<DataEvent> = object : EventListener<DataEvent> {
        override fun onEvent(e: DataEvent) {
            val delta = e.data as MomentDelta
            if (delta.all) {
                onMomentChanged()
            }
        }
    }

    private val updateListener: EventListener<Any?> = EventListener { onTimeTick() }

    init {
        val rsTextures = WeatherStage.instance.requireTexturePool()
        this.holyIcon = SubTextureImage(rsTextures.getTextureRegion("holy"))
        this.addChild(this.holyIcon)

        val fl = MomentBadge.createSkinFactory(view)
        this.label = TextFieldFactory.create(fl.largeFontStyle)
        this.label.text = "?"
        this.label.align = 0
        this.label.shadow = TextShadow(
            2f,
            2f,
        MomentBadge.labelFontColor, 0.8f)

        this.addChild(label)

        // The label height is cut to 89%, and the icon is scaled so its height becomes labelHeight
        // / 0.8. Example: a label 40 tall gives 35.6, and an icon 50 tall gets scale 35.6 / 40 =
        // 0.89, ending 44.5 tall.
        this.labelHeight = this.label.height * 0.89f
        val less = this.labelHeight / (this.holyIcon.height * 0.8f)
        this.holyIcon.scaleX = less
        this.holyIcon.scaleY = less
        val model = view.clientController.mainMomentModel
        model.eventDispatcher.add(momentListener)
        model.momentDay.tickEvent.add(updateListener)

        this.refreshDisplay()
    }

    private fun onMomentChanged() {
        this.refreshDisplay()
    }

    private fun onTimeTick() {
        this.refreshDisplay()
    }

    private fun refreshDisplay() {
        val model = view.clientController.mainMomentModel
        val moment = model.moment
        val localTime = moment.timeZone
        val localDaysSinceEpoch = moment.localTime

        // The moment's localTime is copied into a GMT Calendar. Calendar MONTH and DAY_OF_MONTH
        // are then set to 11 and 24, December 24 of that year; a location that prefers the new
        // year moves it to December 31.
        val offset = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")).also { it.clear(); it.timeInMillis = localDaysSinceEpoch; it.set(2, 11); it.set(5, 24); }

        val location = model.location
        if (location.requireInfo().prefersNewYear()) {
            offset.set(2, 11); offset.set(5, 31)
        }

        val holyDaysSinceEpoch = offset.timeInMillis
        val isHolyFirstDay = Clock.getDayOfMonth(localDaysSinceEpoch) == 1 && Clock.getMonth(localDaysSinceEpoch) == 1
        val diff = Clock.daysBetween(holyDaysSinceEpoch, localDaysSinceEpoch)
        // Example: diff 3 makes the badge active, with the icon and label "3". Diff 0 or -1 is
        // active with the icon only. Diff 8 is inactive unless it is the first day, which hides
        // the icon and shows the year.
        val nearlyHoly = diff in -1..7

        this.active = nearlyHoly || isHolyFirstDay
        this.holyIcon.isVisible = nearlyHoly && !isHolyFirstDay
        val showNumber = 1L <= diff && diff < 8L || isHolyFirstDay
        this.label.isVisible = showNumber
        if (showNumber) {
            if (isHolyFirstDay) {
                this.label.text = Clock.getYear(localDaysSinceEpoch).toString()
            } else {
                this.label.text = "" + diff
            }
        }

        this.invalidate()
    }

    override fun updateLayout() {
        this.holyIcon.x = 0f
        this.holyIcon.y = 0f
        if (this.holyIcon.isVisible) {
            // With the icon visible, the label is centred at 45% of the icon width and raised by
            // 20% of its height. Example: icon width 60 and label width 20 give x = 27 - 10 = 17.
            val labelX = this.holyIcon.width * 0.45f - this.label.width.toFloat() / 2
            this.label.x = labelX
            this.label.y = -this.holyIcon.height * 0.2f
            this.setSize(this.holyIcon.width, this.holyIcon.height)
        } else {
            // Without the icon the badge is just the label, shifted right by 4 scaled units.
            val mdpiScale = requireStage().touchSystem.scale
            this.label.x = mdpiScale * 4
            this.label.y = 0f
            this.setSize(this.label.width, this.label.height)
        }
    }

    override fun doDispose() {
        val model = view.clientController.mainMomentModel
        model.momentDay.tickEvent.remove(updateListener)
        model.eventDispatcher.remove(momentListener)
        super.doDispose()
    }

    override fun isActive() = this.active

    companion object {
        private val labelFontColor = 0x888888
        private fun createSkinFactory(view: BaseScreen) = view.screen.requireStage().touchSystem.requireScreen()
    }
}
