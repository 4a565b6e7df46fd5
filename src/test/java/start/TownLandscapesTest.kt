package start

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.gl.actor.Actor
import yo.activity.MainActivity

/** Each landscape chosen for the home as the landscape organizer chooses it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class TownLandscapesTest {
    /** The town opens with its second line of houses, its street's cat, dog and cars move on; at the airport downtown's neon sign takes taps, a plane and the runway cars move on; at the station a train comes along. */
    @Test
    fun townOpensAndAirportPlanesAndCarsMove() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val stage = win.glView.stage2

        win.selectLandscape("com.yowindow.town", false)
        device.run(20) { Device.find(stage) { it is town.TownLandscape } != null && Device.find(stage) { it.name == "church" } != null && Device.find(stage) { it is symbol.StreetSymbol } != null }
        assertNotNull(Device.find(stage) { it.name == "second_line_house_11" })
        val cat = Device.find(stage) { it is app.cat2.Cat } as Actor
        val dog = Device.find(stage) { it is town.dog.Dog } as Actor
        val catX = cat.worldX
        val streetCar = Device.find(stage) { it is symbol.StreetSymbol && it !is app.carriage.CarriageSymbol } as Actor
        val dogX = dog.worldX
        val streetCarX = streetCar.worldX
        device.run(1)
        assertNotEquals(streetCarX, streetCar.worldX)
        assertNotEquals(dogX, dog.worldX)
        // The cat's browse sits it down after a random while, and it walks on once its poses end.
        device.run(60) { cat.worldX != catX }
        assertNotEquals(catX, cat.worldX)

        win.selectLandscape("com.yowindow.airport", false)
        device.run(20) { Device.find(stage) { it is Actor && it.parent?.name == "planes" } != null }
        assertNotNull(Device.find(stage) { it.name == "neon_mc" && it.isInteractive })
        val plane = Device.find(stage) { it is Actor && it.parent?.name == "planes" } as Actor
        val car = Device.find(stage) { it is Actor && it.parent?.name == "cars" } as Actor
        val planeX = plane.worldX
        val carX = car.worldX
        device.run(1)
        assertNotEquals(planeX, plane.worldX)
        assertNotEquals(carX, car.worldX)

        win.selectLandscape("com.yowindow.station", false)
        device.run(20) { Device.find(stage) { it is train.Train } != null }
        val train = Device.find(stage) { it is train.Train } as Actor
        val trainX = train.x
        device.run(1)
        assertNotEquals(trainX, train.x)
        // A whistle on the run lets its steam off once its time is up.
        (train as train.Train).whistle(300)
        device.run(3) { !train.isSteaming() }
        assertFalse(train.isSteaming())
    }
}
