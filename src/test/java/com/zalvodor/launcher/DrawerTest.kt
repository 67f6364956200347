/*
 * Checks the drawer's search and letter index against the default apps, with one app hidden and
 * the dialer given search aliases before the activity starts.
 */
package com.zalvodor.launcher

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DrawerTest : LauncherUi() {
    /**
     * Called from LauncherUi's setup before MainActivity starts; the final Unit matches prepare's
     * Unit return type.
     */
    override fun prepare() = runBlocking {
        val settings = SettingsRepository(Apps.context)
        settings.setHidden(Apps.id("com.android.chrome"), true)
        // The name is empty, so only aliases are set; "map" later makes the dialer match the
        // search "ma".
        settings.setAppText(Apps.id("com.android.dialer"), "", "map, call")
        Unit
    }

    @Test
    fun searchFiltersByLabelThenAliasesAndGoOpensTheFirst() {
        compose.onNodeWithText("all apps").performClick()
        // Seven installed apps minus the hidden one.
        waitForText("6 apps")
        assertEquals(0, count("Chrome"))
        compose.onNode(hasSetTextAction()).performTextInput("ma")
        // Three labels contain "ma" or have an alias that does; Camera holds "am", not "ma", so it
        // is left out.
        waitForText("3 apps")
        // Maps starts with "ma", Gmail contains it, Phone has it as an alias.
        assertTrue(top("Maps") < top("Gmail") && top("Gmail") < top("Phone"))
        // The keyboard action opens the first result, so only Maps is started.
        compose.onNode(hasSetTextAction()).performImeAction()
        assertEquals(listOf("com.google.android.apps.maps"), DeviceLauncherApps.started)
    }

    @Test
    fun touchingALetterJumpsToItsFirstAppOrTheNextLetterThatHasOne() {
        compose.onNodeWithText("all apps").performClick()
        waitForText("Camera")
        // No app starts with F: the list scrolls to G, so the C and E rows leave the screen.
        compose.onNodeWithContentDescription("Apps starting with F").performTouchInput { down(center); up() }
        waitFor { count("Camera") == 0 }
        assertEquals(0, count("Éclair Notes"))
        assertTrue(top("Gmail") < top("Maps"))
        compose.onNodeWithContentDescription("Apps starting with C").performTouchInput { down(center); up() }
        waitForText("Camera")
    }
}
