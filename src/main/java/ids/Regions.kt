package ids

/** Region ids that decide which seasonal visitor comes: Ded Moroz in his region, Santa elsewhere. */
object Regions {
    /** The region where Ded Moroz comes at New Year. */
    fun morozRegionId(): String = "ru"
}
