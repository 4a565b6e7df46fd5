package interior

import app.house3.House

/**
 * A house of a landscape, its rooms and doors set up by the subclass in [setupElements] (through
 * the house model's builder) when the part is initialized. [path] names the house in the
 * landscape's tree; parts added with addPart (garlands, the clock) hang on the house.
 */
abstract class LandscapeBase(path: String, distance: Float) : House(path, distance) {
    /** The house the part shows: the part itself, its rooms built through [builder]. */
    val houseModel: LandscapeBase get() = this

    val builder = HouseBuilder(this)

    /** The distance of the house's wall, at which the parts on it (the fireplace's smoke) are drawn. */
    val wallHeight: Float get() = distance

    protected abstract fun setupElements()

    override fun onLateInit() {
        setupElements()
    }
}
