/*
 * Builds the sea scene: a projector shared by the vessel actors, the water, vessel, boat and bird
 * subparts, and one seasonal steep part per offset. onAttach creates one channel container per
 * steep config for vessels to be placed in. onDetach removes those containers, so channels is
 * empty while the sea is detached.
 */
package sea

import app.landscape2.LandscapePart
import app.season.landscape.SeasonalLandscapePart
import projection.Projector
import rs.lib.mp.pixi.DisplayObjectContainer
import debug.DebugFlags

class Sea: LandscapePart("sea_mc") {
    val scroller = Projector()
    /**
     * Indexed like steepConfigs, so MotorVessel and Yacht pick their channel by their own index.
     */
    var channels = arrayOf<DisplayObjectContainer>()
        private set
    private val waterPart = WaterPart()
    private val yachtsPart = YachtsPart()
    private val seaVesselsPart = SeaVesselsPart()
    private val motorVesselsPart = MotorVesselsPart()
    private val seaBoatsPart = SeaBoatsPart()
    private val seaBirdsPart = SeaBirdsPart()

    init {
        scroller.setHeight(seaHeight)
        scroller.setFocalLength(150f)
        setSeaWidth(seaWidth)
        addChild(waterPart)
        addChild(yachtsPart)
        addChild(seaVesselsPart)
        addChild(motorVesselsPart)
        addChild(seaBoatsPart)
        // In this debug mode the birds are not flying and sit at a fixed height.
        if (DebugFlags.minimalSea) {
            seaBirdsPart.setFlying(false)
            seaBirdsPart.height = 350f
        }
        addChild(seaBirdsPart)
        for (i in steepOffsets.indices) {
            val offset = steepOffsets[i]
            val steepPart = SeasonalLandscapePart("steep${i+1}_mc", offset)
            addChild(steepPart)
        }
    }

    override fun onAttach() {
        val container = getContainer()
        val channels = ArrayList<DisplayObjectContainer>()
        for (i in 0 until steepConfigs.size) {
            val sc = steepConfigs[i]
            val name = "channel${i+1}_mc"
            val channel = DisplayObjectContainer().apply {
                setName(name)
            }
            val anchorName = sc.anchorName
            // addChildAt at the anchor's index puts the channel just before the named steep part
            // among the container's children. The first config has no anchor, so its channel is
            // appended at the end.
            if (anchorName != null) {
                val anchor = container.getChildByName(anchorName)
                val anchorIndex = container.getChildren().indexOf(anchor)
                container.addChildAt(channel, anchorIndex)
            }
            else container.addChild(channel)
            channels.add(channel)
        }
        this.channels = channels.toTypedArray()
    }

    override fun onDetach() {
        for (i in channels.indices) {
            val channel = channels[i]
            channel.requireParent().removeChild(channel)
        }
        channels = arrayOf()
    }

    companion object {
        private var seaWidth = 800f
        private var seaHeight = 120f
        /**
         * The three offsets create steep1_mc to steep3_mc, the names that the last three steep
         * configs anchor to.
         */
        val steepOffsets = floatArrayOf(600f, 680f, 1500f)
        @JvmField
        var steepConfigs = arrayOf<SeaSteep>(
            SeaSteep(76.3f, 895.3f, 0f, 0f, 265f, 655f),
            SeaSteep(71.3f, 851.3f, 0f, 0f, 785f, 800f, "steep1_mc"),
            SeaSteep(76.3f, 613.3f, 0f, 0f, 1055f, 1535f, "steep2_mc"),
            SeaSteep(0f, 700f, 0f, 0f, 2200f, 2200f, "steep3_mc")
        )

        @JvmField
        var seaY = 200f
    }


}
