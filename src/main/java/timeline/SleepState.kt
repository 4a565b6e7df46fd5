package timeline

/** A scheduled change of state: from [hour] (local hour of day, 0..24) the state is [state]. */
class SleepState(val hour: Float, val state: String)
