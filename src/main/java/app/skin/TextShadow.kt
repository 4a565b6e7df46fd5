package app.skin

/**
 * A text's shadow: each glyph is drawn again behind the text, moved by (offsetX, offsetY), in
 * colour color (0xRRGGBB) with alpha.
 */
class TextShadow(val offsetX: Float, val offsetY: Float, val color: Int, val alpha: Float)
