/*
 * Maps a texture density id from 0 to 4 to the matching texture resource id and wraps it in a
 * ResourceTextureSource bound to the context from ContextProvider. There are two parallel tables,
 * one for scene textures and one for UI textures, and both reject any other id.
 */
package weather2;

import platform.ContextProvider;

import rs.lib.mp.pixi.DpiUtils;

import texture.ResourceTextureSource;
import texture.TextureSource;

import yo.lib.gl.TextureResources;

public final class DpiResolver {
    public static final DpiResolver INSTANCE = new DpiResolver();

    private DpiResolver() {
    }

    /**
     * Returns a new source on every call. For example, id 2 gives a source over dpi2Textures,
     * while id 5 throws IllegalStateException.
     */
    public final TextureSource resolveDpi(int texturesDpiId) {
        int resId = switch (texturesDpiId) {
            case 0 -> TextureResources.dpi0Textures;
            case 1 -> TextureResources.dpi1Textures;
            case 2 -> TextureResources.dpi2Textures;
            case 3 -> TextureResources.dpi3Textures;
            case 4 -> TextureResources.dpi4Textures;
            // DpiUtils is consulted only here, to put the scale for the bad id into the error
            // message.
            default ->
                    throw new IllegalStateException("Unexpected dpiId=" + texturesDpiId + ", dpiScale=" + DpiUtils.INSTANCE.getDpiScale(texturesDpiId));
        };

        return new ResourceTextureSource(ContextProvider.INSTANCE.getContext(), resId);
    }

    /**
     * Same mapping as resolveDpi, but over the UI texture set. An id outside 0 to 4 also throws.
     */
    public final TextureSource resolveUiDpi(int texturesDpiId) {
        int resId = switch (texturesDpiId) {
            case 0 -> TextureResources.dpi0UiTextures;
            case 1 -> TextureResources.dpi1UiTextures;
            case 2 -> TextureResources.dpi2UiTextures;
            case 3 -> TextureResources.dpi3UiTextures;
            case 4 -> TextureResources.dpi4UiTextures;
            default ->
                    throw new IllegalStateException("Unexpected uiDpiId=" + texturesDpiId + ", dpiScale=" + DpiUtils.INSTANCE.getDpiScale(texturesDpiId));
        };

        return new ResourceTextureSource(ContextProvider.INSTANCE.getContext(), resId);
    }
}
