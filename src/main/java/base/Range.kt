package base

/** A range of whole numbers from [min] to [max], both included. */
class Range(val min: Int, val max: Int)
