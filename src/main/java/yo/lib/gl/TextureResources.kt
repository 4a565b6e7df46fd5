package yo.lib.gl

import yo.app.R

/** The raw resources holding the program's textures and its UI textures, by density level (DpiUtils). */
object TextureResources {
    @JvmField val dpi0Textures = R.raw.ldpi_bin
    @JvmField val dpi1Textures = R.raw.mdpi_bin
    @JvmField val dpi2Textures = R.raw.hdpi_bin
    @JvmField val dpi3Textures = R.raw.xhdpi_bin
    @JvmField val dpi4Textures = R.raw.xxhdpi_bin
    @JvmField val dpi0UiTextures = R.raw.ldpi_ui_bin
    @JvmField val dpi1UiTextures = R.raw.mdpi_ui_bin
    @JvmField val dpi2UiTextures = R.raw.hdpi_ui_bin
    @JvmField val dpi3UiTextures = R.raw.xhdpi_ui_bin
    @JvmField val dpi4UiTextures = R.raw.xxhdpi_ui_bin
}
