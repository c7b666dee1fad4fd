/*
 * Drives the navigation drawer and its menu entries on a launched MainActivity, checking the
 * Intent each entry starts. choose opens the drawer, picks an item, checks that the drawer closed
 * and returns the next started activity, which is null when the app started nothing. The slide is
 * advanced by hand through settle, because no frames are drawn.
 */
package fr.dratelor

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class DrawerTest : AppTest() {
    /** Lets the drawer's slide run, a frame at a time, as drawing would. */
    private fun settle(drawer: DrawerLayout) = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        drawer.computeScroll()
    }

    /** Taps the category view and lets the drawer's slide end. */
    private fun tapCategory(main: MainActivity): DrawerLayout {
        main.findViewById<View>(R.id.category).performClick()
        return main.findViewById<DrawerLayout>(R.id.drawer_layout).also { settle(it) }
    }

    private fun choose(main: MainActivity, item: Int): Intent? {
        val drawer = tapCategory(main)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        settle(drawer)
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun categoryOpensAndClosesTheDrawer() {
        val main = launch()
        assertTrue(tapCategory(main).isDrawerOpen(GravityCompat.START))
        // A second tap on the same view closes the drawer that the first tap opened.
        assertFalse(tapCategory(main).isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun rateOpensTheStoreOrTheWeb() {
        val main = launch()
        assertEquals("market://details?id=fr.dratelor", choose(main, R.id.nav_rate)!!.data.toString())

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fr.dratelor"))
        // Now only the web address resolves, and checkActivities makes unresolved starts throw.
        // The market link therefore fails, and the fallback web intent is the one started.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(app).checkActivities(true)
        assertEquals(web.data, choose(main, R.id.nav_rate)!!.data)
    }

    @Test
    fun shareAndPolicyStartTheirActivities() {
        val main = launch()
        val chooser = choose(main, R.id.nav_share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=fr.dratelor"))

        val policy = choose(main, R.id.nav_policy)!!
        assertEquals(main.getString(R.string.privacy_policy_link), policy.data.toString())
    }

    @Test
    fun helpStartsAMailChooserOrSaysThereIsNone() {
        val main = launch()
        @Suppress("DEPRECATION")
        val mail = choose(main, R.id.nav_helpus)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.data.toString())

        // With checks on and no mail app registered, the chooser cannot start. The app shows a
        // toast instead, starts nothing and keeps running.
        shadowOf(app).checkActivities(true)
        assertEquals(null, choose(main, R.id.nav_helpus))
        assertEquals("No mail app found!!!", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }
}
