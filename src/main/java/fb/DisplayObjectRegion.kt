package fb

/** A rectangle of a sprite-tree texture, in source units. */
class DisplayObjectRegion(val left: Int, val top: Int, val width: Int, val height: Int)
