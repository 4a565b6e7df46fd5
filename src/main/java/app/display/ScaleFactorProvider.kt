package app.display

import device.Device
import rs.lib.mp.pixi.DpiUtils

/** The UI scale of the screen's density: the first asset level whose scale is not below it (5 at most), scaled to the density. */
object ScaleFactorProvider {
    fun computeZoomScale(): ScaleFactor {
        val density = Device.density
        val scales = DpiUtils.scales()
        var i = 0
        while (i < scales.size - 1 && i < 5 && scales[i] < density) {
            i++
        }
        return ScaleFactor(i, density / scales[i])
    }
}
