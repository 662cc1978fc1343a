/*
 * Opens a URL in a Custom Tab, or falls back to an in-app web view dialog. open collects the
 * distinct packages that provide the Custom Tabs service. It moves the default handler for the URL
 * to the front of that list, then tries each package until a launch succeeds. If every attempt
 * fails, openWebView shows a DonateWebViewDialogFragment, and if that throws, a long toast shows
 * an error.
 */
package com.norvavex.bronline.game.core.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentManager
import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.donate.DonateWebViewDialogFragment

object DonateUrlOpener {

    private const val TAG = "DonateUrlOpener"
    /**
     * Fragment tag passed to show for the web view dialog.
     */
    private const val TAG_WEB_VIEW = "DonateWebView"

    private fun openWebView(
        context: Context,
        parentFragmentManager: FragmentManager,
        url: String,
    ) {
        try {
            crashlyticsLog("[$TAG] web view activate")

            DonateWebViewDialogFragment(url)
                .show(parentFragmentManager, TAG_WEB_VIEW)

        } catch (e: Exception) {
            crashlyticsLog("[$TAG] Error open web view $TAG_WEB_VIEW: $e")

            Toast.makeText(
                context,
                context.getString(R.string.error_message_about_browser),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    fun open(
        context: Context,
        parentFragmentManager: FragmentManager,
        url: String
    ) {
        val uri = Uri.parse(url)
        val builder = CustomTabsIntent.Builder()

        try {
            crashlyticsLog("[$TAG] custom tabs activate")

            val pm = context.packageManager

            // MATCH_ALL lists every provider of the service, not only defaults; distinct drops
            // repeated packages, and the mutable copy allows reordering below.
            val supportedPackages = pm.queryIntentServices(
                Intent("android.support.customtabs.action.CustomTabsService"),
                PackageManager.MATCH_ALL
            ).map {
                it.serviceInfo.packageName
            }.distinct().toMutableList()

            crashlyticsLog("[$TAG] list browsers supported custom tabs: $supportedPackages")

            // Null when no activity resolves, which skips the reordering.
            val defaultBrowserInfo = pm.resolveActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                PackageManager.MATCH_DEFAULT_ONLY
            )

            val defaultBrowserPackage = defaultBrowserInfo?.activityInfo?.packageName

            // Try the default browser first when it supports custom tabs
            if (defaultBrowserPackage != null && supportedPackages.contains(defaultBrowserPackage)) {
                // Removing before inserting at index 0 keeps each package listed once, e.g. [a, b,
                // c] with default c becomes [c, a, b].
                supportedPackages.remove(defaultBrowserPackage)
                supportedPackages.add(0, defaultBrowserPackage)
                crashlyticsLog("[$TAG] detect default browser with support custom tabs: $defaultBrowserPackage")
            }

            val customTabsIntent = builder.build()

            for (browserPackage in supportedPackages) {
                try {
                    // The same intent is reused, so each pass overwrites the package set by the
                    // previous one.
                    customTabsIntent.intent.setPackage(browserPackage)
                    customTabsIntent.launchUrl(context, uri)
                    return
                } catch (e: Exception) {
                    crashlyticsLog("[$TAG] Error open custom tabs: $e")
                }
            }

            // Reached when no package is listed or every launch threw.
            openWebView(context, parentFragmentManager, url)

        } catch (e: Exception) {
            crashlyticsLog("[$TAG] Error open custom tabs: $e")
            openWebView(context, parentFragmentManager, url)
        }
    }
}
