package tuples

/** One weighted choice of a random pick: [value] is picked with a chance proportional to [weight]. */
class ActionSelectedEvent(val weight: Float, val value: Any)
