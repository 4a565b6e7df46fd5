package curve

// One stop of a curve or gradient: the value (a number, a colour or a list of points) at key
class ColorStop(val key: Float, val value: Any)
