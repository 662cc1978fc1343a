/*
 * Checks that the themed tutorial composable, placed over the game activity, shows exactly the
 * tutorial hint text.
 */
package com.norvavex.bronline

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norvavex.bronline.game.gui.tutorialhints.tutorialGuiThemed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TutorialGuiTest {

    /**
     * Walks the view tree depth first, reading the semantics tree of each Compose root and
     * collecting every Text value in order.
     */
    private fun texts(view: View): List<String> {
        fun node(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::node)
        // The unmerged tree is used so that each text is counted once, at the node that holds it,
        // instead of being merged into a parent.
        val own = if (view is ViewRootForTest) node(view.semanticsOwner.unmergedRootSemanticsNode) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    @Test
    fun themedTutorialShowsTheHint() {
        val activity = startGame()
        activity.addContentView(ComposeView(activity).apply { setContent(tutorialGuiThemed) }, ViewGroup.LayoutParams(-1, -1))
        // Idling lets composition and layout run before semantics are read.
        ShadowLooper.idleMainLooper()
        // The whole decor view yields exactly one string, so no other Compose text is on screen.
        assertEquals(listOf(app.getString(R.string.tutorial_hint)), texts(activity.window.decorView))
    }
}
