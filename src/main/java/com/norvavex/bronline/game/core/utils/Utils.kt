package com.norvavex.bronline.game.core.utils

import android.content.Context
import com.norvavex.bronline.game.core.DistributionType
import com.norvavex.bronline.game.core.preferences.Preferences
import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The player's account id, -1 before the first login.
 */
fun getAccountId(context: Context): Int = Preferences.getInteger(context, "USER_ACCOUNT_ID")

/**
 * The server the player last played on, -1 before the first login.
 */
fun getServerId(context: Context): Int = Preferences.getInteger(context, "USER_SERVER_ID")

/**
 * Tells the backend which distribution the client comes from.
 */
fun getClientId(): Int = DistributionType.fromBuildConfig().code

fun isRustoreBuildVariant(): Boolean = DistributionType.fromBuildConfig() == DistributionType.RUSTORE

/**
 * This device's first non-loopback IPv4 address, or "" when it has none.
 */
fun getIPAddress(): String = try {
    NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
        ?.hostAddress.orEmpty()
} catch (e: Exception) {
    crashlyticsLog("getIPAddress failed: $e")
    ""
}

/**
 * Stores one billing report in Firestore, with where it happened and the player's account.
 */
fun Context.recordInFirestore(location: String, map: MutableMap<String, Any?>) {
    map["location"] = location
    map["accountId"] = getAccountId(this)
    map["timestamp"] = FieldValue.serverTimestamp()
    Firebase.firestore.collection("RustoreBilling").add(map)
        .addOnFailureListener { crashlyticsLog("recordInFirestore failed: $it") }
}
