package landscape.organizer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import state.CategoryViewItem
import yo.core.options.DebugOptions2
import yo.lib.mp.model.ModelFixture
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/** The organizer's showcase categories (YoModel's showcase is one per JVM, so the cases run in order in one test). */
@RunWith(RobolectricTestRunner::class)
class ShowcaseItemRepositoryTest {
    private fun load(repository: ShowcaseItemRepository): List<CategoryViewItem> {
        repository.composeItemList(ArrayList())
        ModelFixture.runUntil { !repository.getStateHolder().value.isLoading && !repository.getStateHolder().value.isInitialized }
        return repository.composeItemList(ArrayList()).filterIsInstance<CategoryViewItem>()
    }

    /**
     * With nothing stored, a showcase the server does not answer ends in the error state with no
     * categories; once loaded, premium landscapes are locked for the free licence unless their
     * trial runs, and the others are open.
     */
    @Test
    fun showcaseErrorThenLockingOfPremiumLandscapes() {
        ModelFixture.load()
        DebugOptions2.serverName = "http://127.0.0.1:1"
        val failing = ShowcaseItemRepository()
        assertEquals(emptyList<CategoryViewItem>(), load(failing))
        assertTrue(failing.getStateHolder().value.isError)
        DebugOptions2.serverName = ModelFixture.serverBase

        val items = load(ShowcaseItemRepository()).flatMap { it.items }
        val premium = items.single { it.id == "712" }
        assertTrue(premium.isLocked)
        assertFalse(items.single { it.id == "634" }.isLocked)

        val info = LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeId("712"))
        info.trialDaysCounter = 3
        info.apply()
        ShowcaseItemRepository().refreshItemLocking(premium)
        assertFalse(premium.isLocked)
        assertTrue(premium.isTrial)
    }
}
