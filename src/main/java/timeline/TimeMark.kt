package timeline

/** A mark on the radar's time line: its label, whether it is now, its time (GMT ms) and its place on the line (0 to 1). */
class TimeMark(val label: String, val isNow: Boolean, val time: Long, val position: Float)
