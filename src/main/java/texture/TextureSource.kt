package texture

/** Where a texture's bytes come from. */
interface TextureSource
