/*
 * Checks that FirebaseFirestoreErrorSender.send writes one document to the ContentUpdateSystemV2
 * collection per call that has a context, and none when both context arguments are null. The
 * nickname comes from preferences and the installation id from the activity, so both are ready
 * before sending. The remaining fields are checked by type or non-blankness, because free space,
 * network type, time and device depend on the environment.
 */
package com.norvavex.bronline

import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.launcher.update.FirebaseFirestoreErrorSender
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseFirestoreErrorSenderTest {

    @Test
    fun oneDocumentPerReportAndNoneWithoutContext() {
        Preferences.putString(app, "players_nick", "Ivan_Petrov")
        val activity = startGame()
        // The installation id arrives asynchronously, and the document field is compared with it
        // later.
        waitUntil { activity.firebaseInstallationId != null }
        val documents = Firebase.firestore.collection("ContentUpdateSystemV2").documents
        // Counting first makes the check independent of documents written during start-up.
        val before = documents.size

        FirebaseFirestoreErrorSender.send(activity, activity, "E42", "timeout")
        FirebaseFirestoreErrorSender.send(null, null, "E43", "no context")

        // Only the first send adds a document, so last() is the E42 report.
        assertEquals(before + 1, documents.size)
        val document = documents.last()
        assertEquals("E42", document["error"])
        assertEquals("timeout", document["message"])
        assertEquals("Ivan_Petrov", document["nickName"])
        assertEquals(activity.firebaseInstallationId, document["installationID"])
        assertEquals(JNILib.getCurrentPatchVersion(), document["currentVer"])
        assertEquals(JNILib.getTargetPatchVersion(), document["targetVer"])
        assertTrue(document["freeSpace"] is Long && document["networkType"] is String && document["timestamp"] is Date)
        assertTrue((document["device"] as String).isNotBlank() && (document["arch"] as String).isNotBlank())
    }
}
