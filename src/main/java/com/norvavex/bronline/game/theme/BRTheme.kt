package com.norvavex.bronline.game.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.norvavex.bronline.R

/**
 * The app's look for Compose screens: content on the game's dark panel.
 */
@Composable
fun BRTheme(content: @Composable () -> Unit) {
    Box(Modifier.background(colorResource(R.color.br_background))) {
        content()
    }
}
