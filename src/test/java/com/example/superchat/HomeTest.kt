/*
 * Checks the home screen on a fresh install with no signalling URL: its texts, the drawn logo, the
 * PT/EN switch and the privacy dialog. Native graphics mode makes the screenshot hold real pixels,
 * which the logo check counts.
 */
package com.example.superchat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Jobs 1 to 3: the home screen, the language switch and the privacy notice. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Nine text keys that must show on the home screen in either language.
     */
    private val homeKeys = listOf("appName", "tagline", "e2eeBadge", "createRoom", "or", "joinRoom", "joinPlaceholder", "privacyNoteHome", "readPrivacy")

    @Before fun newInstall() = freshPrefs()

    @After fun closeUsers() = AppUser.closeAll()

    @Test fun homeShowsItsTextsAndLogo() {
        val user = AppUser(rule)
        for (key in homeKeys) user.text(key).assertIsDisplayed()
        user.literal("PT").assertIsDisplayed()
        val shot = screenshot(user.activity)
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // More than 10,000 pixels of exactly emerald500's value count as the logo having been
        // drawn.
        assertTrue("logo drawn", pixels.count { it == 0xFF10B981.toInt() } > 10_000)
    }

    @Test fun languageSwitchChangesEveryTextAndHoldsInANewActivity() {
        val first = AppUser(rule)
        val portuguese = homeKeys.map { first.vm.t(it) }
        first.literal("PT").performClick()
        for (key in homeKeys) first.text(key).assertIsDisplayed()
        // At least 8 of the 9 texts must change after the switch; one may read the same in both
        // languages.
        assertTrue("texts changed", homeKeys.map { first.vm.t(it) }.zip(portuguese).count { (en, pt) -> en != pt } >= 8)
        first.literal("EN").assertIsDisplayed()
        first.close()

        val second = AppUser(rule)
        // A new activity still shows English, so the language choice is kept in the app's
        // settings.
        second.literal("EN").assertIsDisplayed()
        second.literal("Create new room").assertIsDisplayed()
    }

    @Test fun privacyLinkOpensTheNoticeWithItsFivePointsAndItsButtonClosesIt() {
        val user = AppUser(rule)
        user.click("readPrivacy")
        user.text("privacyTitle").assertIsDisplayed()
        for (i in 1..5) user.text("privacy$i").assertExists()
        // A fresh install is in Portuguese, so the closing button is found by its Portuguese
        // label.
        user.literal("Compreendo").performClick()
        user.text("privacyTitle").assertDoesNotExist()
    }
}
