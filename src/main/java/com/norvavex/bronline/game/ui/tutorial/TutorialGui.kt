package com.norvavex.bronline.game.ui.tutorial

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvavex.bronline.R

/**
 * The tutorial's hint.
 */
@Composable
fun TutorialGui() {
    BasicText(
        text = stringResource(R.string.tutorial_hint),
        modifier = Modifier.padding(16.dp),
        style = TextStyle(color = colorResource(R.color.br_text), fontSize = 16.sp)
    )
}
