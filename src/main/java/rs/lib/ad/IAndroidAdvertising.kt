package rs.lib.ad

/** An advertising provider on Android that can open its network's ad inspector (a debug screen). */
interface IAndroidAdvertising {
    fun openAdInspector()
}
