/*
 * Builds a diagnostic record of an update error and adds it to a Firestore collection. The single
 * static send method gathers device, network, storage, patch-version and player details and pairs
 * them with the given code and message. It then starts an asynchronous add whose outcome is only
 * logged through the Crashlytics helpers. Nothing is returned, and send returns before the upload
 * finishes.
 */
package com.norvavex.bronline.launcher.update

import android.content.Context
import android.os.Build
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.core.utils.getIPAddress
import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import java.util.Locale

class FirebaseFirestoreErrorSender {

    companion object {
        @JvmStatic
        fun send(activity: JNIActivity?, context: Context?, code: String, msg: String) {
            val externalFilesDir = context?.getExternalFilesDir(null)
            val externalStorageRoot = externalFilesDir?.parentFile

            // A null context or a missing external files directory ends the call here, with a log
            // line and nothing sent.
            if (externalStorageRoot == null) {
                crashlyticsLog("External storage root unavailable")
                return
            }

            // The first listed ABI is the preferred one; an empty list yields "unknown".
            val arch = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
            // Only the manufacturer's first letter is capitalised, so "acme" with model "X1" gives
            // "Acme X1".
            val device = Build.MANUFACTURER.replaceFirstChar { char ->
                if (char.isLowerCase()) {
                    char.titlecase(Locale.ROOT)
                } else {
                    char.toString()
                }
            } + " " + Build.MODEL
            val networkType = NetworkConnectionChecker.getNetworkType(context)
            // Scaled down by 1024 × 1024, so 3,145,728 becomes 3.
            val availableSpacePlayerFiles = ExternalStorageChecker.getAvailableInternalStorage() / (1024 * 1024)

            val nickName: String? = Preferences.getString(activity, "players_nick")
            val currentVer = JNILib.getCurrentPatchVersion()
            val targetVer = JNILib.getTargetPatchVersion()

            // installationID is null when activity is null, and the timestamp is filled in by the
            // Firestore server rather than the device clock.
            val document = mapOf(
                "arch" to arch,
                "currentVer" to currentVer,
                "targetVer" to targetVer,
                "freeSpace" to availableSpacePlayerFiles,
                "networkType" to networkType,
                "nickName" to nickName,
                "installationID" to activity?.firebaseInstallationId,
                "device" to device,
                "timestamp" to FieldValue.serverTimestamp(),
                "version" to "16.83.5416{1419}",
                "gitCommit" to "f0d55226",
                "error" to code,
                "message" to msg,
                "flavor" to "market",
                "buildType" to "release",
                "ipAddress" to getIPAddress(),
            )

            val task = Firebase.firestore.collection("ContentUpdateSystemV2").add(document)

            // These listeners fire later, when the task completes; a failure is recorded as a
            // Crashlytics exception and never reaches the caller.
            task.addOnSuccessListener {
                crashlyticsLog("Document uploaded successfully")
            }.addOnFailureListener { e ->
                crashlyticsRecordNewException("Failed to upload document: ${e.message}")
            }
        }
    }
}
