package townhall

import houses.HouseBase

/** The town hall of the town's second line; it takes the distance of the scene it stands in. */
class TownHall(path: String) : HouseBase(path, Float.NaN) {
    override fun onStartShallow() {
        val builder = scene().builder()
        builder.createWindow("w1")
        builder.createWindow("w2")
    }
}
