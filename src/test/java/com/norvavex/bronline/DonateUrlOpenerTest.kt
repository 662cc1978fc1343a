/*
 * Checks the three outcomes of DonateUrlOpener.open. With no Custom Tabs provider, it shows
 * DonateWebViewDialogFragment with the page loaded. When Custom Tabs services exist, it launches
 * the browser that also handles https VIEW intents. When the fragment manager can no longer show a
 * dialog, it shows a toast. Browser availability is set up by registering services and activities
 * on Robolectric's shadow package manager before the activity starts.
 */
package com.norvavex.bronline

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.utils.DonateUrlOpener
import com.norvavex.bronline.game.gui.donate.DonateWebViewDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DonateUrlOpenerTest {

    private val url = "https://127.0.0.1/donate"

    @Test
    fun withoutCustomTabsTheDialogShowsThePage() {
        val activity = startGame()
        DonateUrlOpener.open(activity, activity.supportFragmentManager, url)
        // The dialog is committed asynchronously, so the looper is idled before the lookup to let
        // the fragment attach and create its view.
        ShadowLooper.idleMainLooper()

        // The dialog's root view is the WebView itself, and no activity is started in this case.
        val dialog = activity.supportFragmentManager.findFragmentByTag("DonateWebView") as DonateWebViewDialogFragment
        assertEquals(url, shadowOf(dialog.view as WebView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theDefaultCustomTabsBrowserOpensThePage() {
        val packages = shadowOf(app.packageManager)
        // Both packages advertise the Custom Tabs service action, but only org.browser.two also
        // gets a default https VIEW activity below. That makes it the expected target.
        for (browser in listOf("org.browser.one", "org.browser.two")) {
            val service = ComponentName(browser, "$browser.TabsService")
            packages.addServiceIfNotPresent(service)
            packages.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        }
        val viewer = ComponentName("org.browser.two", "org.browser.two.Viewer")
        packages.addActivityIfNotPresent(viewer)
        packages.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // The activity is started only after registration, so the opener sees these packages.
        val activity = startGame()

        DonateUrlOpener.open(activity, activity.supportFragmentManager, url)

        val launched = shadowOf(activity).nextStartedActivity
        assertEquals("org.browser.two", launched.`package`)
        assertEquals(Uri.parse(url), launched.data)
    }

    @Test
    fun whenTheDialogCanNotShowAToastSaysSo() {
        val controller = Robolectric.buildActivity(JNIActivity::class.java).setup()
        // After saveInstanceState the fragment manager's state is saved and committing a dialog
        // would throw IllegalStateException; the test expects the browser error toast instead.
        controller.pause().stop().saveInstanceState(Bundle())
        val activity = controller.get()

        DonateUrlOpener.open(activity, activity.supportFragmentManager, url)

        assertEquals(app.getString(R.string.error_message_about_browser), ShadowToast.getTextOfLatestToast())
    }
}
