package streetlife

/** Where a man's way off the street starts: his street stay, his x and the pace of his walk, ms a street width. */
class SlideMath {
    var street: NapTask? = null
    var x = 0f
    var duration = 0L
}
