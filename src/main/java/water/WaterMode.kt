package water

/** The kind of water a [WaterPart] draws. */
enum class WaterMode {
    POND,
    RIVER
}
