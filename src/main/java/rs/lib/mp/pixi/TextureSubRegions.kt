package rs.lib.mp.pixi

/** Regions of one texture that were handed out to other users of it; a texture starts with none. */
class TextureSubRegions
