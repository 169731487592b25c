/*
 * A Robolectric test of MainActivity's navigation, from onboarding through each tab to every page
 * kind. Route, history and tab are shared state, changed only by tab clicks, navigate and back.
 * Each navigate must be followed by back, restoring the earlier route, before the next route is
 * tried. Finally the activity is recreated, and it must keep its route, history and tab.
 */
package at.melratec.pro

import android.os.Looper
import android.view.View
import at.melratec.rechenkern.WorkshopScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainNavigationTest {
    /**
     * Runs every task posted to the main looper, so the page is rebuilt before anything is
     * asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clicks the view with the given tag; if no view carries that tag, performClick on the null
     * result throws.
     */
    private fun MainActivity.click(tag: String) {
        window.decorView.findViewWithTag<View>(tag).performClick()
        idle()
    }

    @Test
    fun startsWithOnboardingThenTodayAndReachesEveryTabAndPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("onboarding", activity.route.kind)
        activity.click("onboarding_done")
        assertEquals("today", activity.route.kind)
        assertTrue("Heute" in MainStart.visibleTexts(activity.window.decorView))
        // A second activity opens on today, so finishing onboarding was saved beyond the first
        // activity.
        assertEquals("today", Robolectric.buildActivity(MainActivity::class.java).setup().get().route.kind)

        // The list position is the tab index: tab_3 is profile, which the recreated activity
        // reports later.
        listOf("today", "path", "workshop", "profile").forEachIndexed { index, kind ->
            activity.click("tab_$index")
            assertEquals(kind, activity.route.kind)
            assertEquals(index, activity.tab)
            // A page counts as built once the root has at least one child view.
            assertTrue(kind, activity.root.childCount > 0)
        }

        val catalog = activity.catalog
        val topic = catalog.orderedTopics.first()
        val mission = catalog.topics.first { it.workshops.isNotEmpty() }
        // Picks a topic with terms, so the searchterm route has a term to select.
        val searchTopic = LearningSearchState.require(activity, catalog, activity.state.profile).topics.first { it.terms.isNotEmpty() }
        val routes = listOf(
            MainActivity.Route("chapter", catalog.chapters.first().id),
            MainActivity.Route("lesson", topic.id),
            MainActivity.Route("quiz", topic.id),
            MainActivity.Route("recap", topic.id),
            MainActivity.Route("terms", topic.id),
            MainActivity.Route("search"),
            MainActivity.Route("searchterm", searchTopic.id, selected = searchTopic.terms.first().id),
            MainActivity.Route("nachlese", searchTopic.id, 1, selected = searchTopic.units.first().id),
            MainActivity.Route("training"),
            MainActivity.Route("trainingRead", "${topic.id}/${topic.readings.first().id}"),
            MainActivity.Route("mission", MissionRoute.id(mission, mission.workshops.first())),
            MainActivity.Route("library"),
            MainActivity.Route("projects"),
            MainActivity.Route("exercises"),
            MainActivity.Route("circuit", WorkshopScope.templateIDs.first()),
            MainActivity.Route("editor"),
            MainActivity.Route("settings"),
            MainActivity.Route("backup"),
        )
        for (route in routes) {
            val before = activity.route
            activity.navigate(route)
            idle()
            // assertSame checks that the activity keeps the very Route object it was given.
            assertSame(route, activity.route)
            assertTrue(route.kind, activity.root.childCount > 0)
            activity.back()
            idle()
            // Back must return the same Route instance as before, so the history stores route
            // objects as given.
            assertSame(route.kind, before, activity.route)
        }

        // A recreated activity, as after an appearance change, keeps the page, the history and the tab.
        activity.navigate(MainActivity.Route("settings"))
        // Recreation, for example after a change in appearance, must bring back settings on top of
        // the profile tab's history.
        val recreated = controller.recreate().get()
        assertEquals("settings", recreated.route.kind)
        assertEquals(listOf("profile"), recreated.history.map { it.kind })
        assertEquals(3, recreated.tab)
    }
}
