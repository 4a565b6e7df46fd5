package scene.actors

/**
 * One rendered glyph of a font cache: its texture region in the font atlas (displayObject), its
 * advance (depth) and the offset of its bitmap from the pen position (positionX, positionY).
 * update() releases what the glyph still holds outside the atlas.
 */
abstract class CharItem : Actor()
