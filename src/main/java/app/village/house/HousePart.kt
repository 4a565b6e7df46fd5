/*
 * Holds the house and kennel actors of the village scene. onInit creates both, so it must run
 * before the preload task, attach or dispose touch the lateinit fields. createPreloadTask loads
 * them together. A shallow attach drops any "door" child, then adds both actors to the village
 * landscape's container at fixed world spots. Detach takes them off the container, and dispose
 * frees them.
 */
package app.village.house

import app.house3.House
import geometry.Point2
import geometry.Vector3
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import util.Bounds
import app.season.landscape.FireplaceLandscapePart
import village.VillageArena
import village.VillageLandscape

class HousePart(resolution: Float) : House("housePart", resolution) {

    /**
     * The cast throws if the landscape is not a VillageLandscape.
     */
    val villageLandscape: VillageArena
        get() = (landscape as VillageLandscape).arena2

    lateinit var house: HouseActor
    lateinit var kennel: Kennel

    companion object {
        val defaultPosition = Bounds(-500f, 64f)

        /** Where the house stands, the key of its place in the scene's layout. */
        val key: Bounds get() = defaultPosition
    }

    override fun onShallowAttach() {
        super.onShallowAttach()
        getContainer().getChildByNameOrNull("door")?.let {
            getContainer().removeChild(it)
        }
        villageLandscape.getContainer().addChild(house)
        house.worldPositionXZ = Point2(-198f, 1220f)

        villageLandscape.getContainer().addChild(kennel)
        // The kennel shares the house's x and y and sits 0.1 further along z, with its
        // pseudo-depth one above the kennel walk bounds' y.
        kennel.setWorldPosition(Vector3(house.worldX, house.worldY, house.worldZ + 0.1f))
        kennel.pseudoZ = Kennel.walkBounds.y + 1
    }

    override fun onPreloaded(preloadTask: RsTask) {
        preloadTask.isSuccess
    }

    override fun createPreloadTask(): RsTask {
        // Both loads go into one composite task, so preloading finishes only when the house and
        // kennel are both done.
        return CompositeTask().apply {
            addOrNot(house.loadAsync())
            addOrNot(kennel.loadAsync())
        }
    }

    override fun onDetach() {
        super.onDetach()
        house.removeFromParent()
        kennel.removeFromParent()
    }

    override fun onDispose() {
        super.onDispose()
        house.dispose()
        kennel.dispose()
    }

    override fun onInit() {
        super.onInit()
        house = HouseActor(villageLandscape)
        kennel = Kennel(villageLandscape)
        // A fireplace part is attached at local position (51, 12) with this part's distance.
        addChild2(FireplaceLandscapePart(distance).apply {
            setPosition(51f, 12f)
        })
    }
}
