/*
 * Wraps TutorialGui in two composable lambdas, one bare and one inside BRTheme, so callers can
 * pass either as content.
 */
package com.norvavex.bronline.game.gui.tutorialhints

import androidx.compose.runtime.Composable
import com.norvavex.bronline.game.theme.BRTheme
import com.norvavex.bronline.game.ui.tutorial.TutorialGui

val tutorialGuiContent: @Composable () -> Unit = {
    TutorialGui()
}

val tutorialGuiThemed: @Composable () -> Unit = {
    BRTheme(content = tutorialGuiContent)
}
