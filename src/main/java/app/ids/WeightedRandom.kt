package app.ids

/** Picks one of the given values, each as likely as its weight. */
object WeightedRandom {
    fun <T> pick(first: Pair<Float, T>, vararg rest: Pair<Float, T>): T = RandomPicker(first, *rest).pick()
}
