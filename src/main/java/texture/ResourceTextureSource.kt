package texture

import android.content.Context

/** A texture held in the raw resource [resId] of [context]'s package. */
class ResourceTextureSource(val context: Context, val resId: Int) : TextureSource
