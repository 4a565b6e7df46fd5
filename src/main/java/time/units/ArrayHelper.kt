package time.units

/** Numbered names (sounds, clips) under the name the tree's mowing scene builds them by. */
object ArrayHelper {
    /** create("mow_", 3, 1) is mow_1, mow_2, mow_3. */
    @JvmStatic
    fun create(prefix: String, count: Int, start: Int): Array<String> = AnimationNames.buildNames(prefix, count, start)
}
