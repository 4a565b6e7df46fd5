package color

/** A colour (0xRRGGBB) with its alpha (0..1). */
class ColorAlpha(var color: Int = 0, var alpha: Float = 1f)
