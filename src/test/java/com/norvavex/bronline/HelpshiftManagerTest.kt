/*
 * Checks the Helpshift manager's support entry points through the lines logged under the Helpshift
 * tag. Before any player data exists, showSupport logs in with a placeholder id and name. Once the
 * nick, account, server and language preferences are set, the next call logs in as the real
 * player, sets the language and passes custom metadata, including the entry point and the Firebase
 * installation id. The calls complete asynchronously, so each is followed by waitUntil on its log
 * line.
 */
package com.norvavex.bronline

import com.norvavex.bronline.game.core.preferences.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpshiftManagerTest {

    @Test
    fun supportLogsInOncePerPlayerAndShowsWithMetadata() {
        val manager = app.helpshiftManager
        assertTrue(manager.isInitialized)
        val activity = startGame()

        manager.showSupport(activity, "menu")
        waitUntil { logs("Helpshift").any { it.startsWith("showConversation") } }
        // The first login, at index 1 after one earlier line, uses -1 and Unknown Player because
        // no account is stored yet.
        assertEquals("login {userId=-1, userName=Unknown Player}", logs("Helpshift")[1])

        Preferences.putString(app, "players_nick", "Ivan_Petrov")
        Preferences.putInteger(app, "USER_ACCOUNT_ID", 7)
        Preferences.putInteger(app, "USER_SERVER_ID", 3)
        Preferences.putString(app, "uiLanguage", "en")
        manager.showSupport(activity, "menu")
        waitUntil { logs("Helpshift").count { it.startsWith("showConversation") } == 2 }
        manager.showFAQs("death_screen")
        waitUntil { logs("Helpshift").any { it.startsWith("showFAQs") } }

        val firebaseId = activity.firebaseInstallationId!!
        // drop(3) skips the earlier line, the placeholder login and the first showConversation. In
        // the second round only the changed player causes a new login, and showFAQs sets the
        // language without logging in again.
        assertEquals(
            listOf(
                "login {userId=7, userName=Ivan_Petrov}",
                "setLanguage en",
                "showConversation {customMetadata={app_flavor=market, player_name=Ivan_Petrov, server_id=3, support_entry_point=menu, firebase_id=$firebaseId}}",
                "setLanguage en",
                "showFAQs {customMetadata={app_flavor=market, player_name=Ivan_Petrov, server_id=3, support_entry_point=death_screen, firebase_id=$firebaseId}}",
            ),
            logs("Helpshift").drop(3)
        )
    }
}
