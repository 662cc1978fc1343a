// Stand-in for RuStore's SDK utilities: it looks for the RuStore app and opens it, or the page on installing it.
package ru.rustore.sdk.core.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object RuStoreUtils {

    private const val RUSTORE_PACKAGE = "ru.vk.store"
    private const val DOWNLOAD_INSTRUCTION_URL = "https://www.rustore.ru/instruction.html"

    fun isRuStoreInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(RUSTORE_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun openRuStoreAuthorization(context: Context) {
        // Only starts the RuStore app's main entry, or does nothing without one, while the real
        // call opens RuStore's sign-in.
        context.packageManager.getLaunchIntentForPackage(RUSTORE_PACKAGE)?.let(context::startActivity)
    }

    fun openRuStoreDownloadInstruction(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_INSTRUCTION_URL)))
    }
}
