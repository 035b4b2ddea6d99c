/*
 * Checks the round trip between MainActivity and SettingActivity: Setting must start the settings
 * screen for a result, that screen starts from the saved theme and language, Apply hands back the
 * choices for MainActivity to save and apply, and Cancel changes nothing. Both activities go
 * through the shared start helper so closeAll destroys them after each test. The settings helper
 * passes the result back to MainActivity by hand.
 */
package jp.evtetro.mixingcolors

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @After
    fun close() = closeAll()

    /**
     * The same file and keys MainActivity reads: gameLevel, themeNumber and localeLanguage.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Resolves to the top-level start, since this member takes no argument.
     */
    private fun start() = start(MainActivity::class.java)
    /**
     * performClick toggles a switch or selects a radio button.
     */
    private fun Activity.check(id: Int) = findViewById<CompoundButton>(id).performClick()
    /**
     * Reads the night bit of the activity's own configuration.
     */
    private fun Activity.isNight() =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Taps Setting on the started MainActivity, lets [choose] tap the settings screen, taps
     * [button] there and hands its result back. Returns the settings screen; the controller then
     * holds the MainActivity as it is after the result.
     */
    private fun settings(main: ActivityController<MainActivity>, button: Int, choose: SettingActivity.() -> Unit = {}): SettingActivity {
        main.get().text("textSetting").performClick()
        // Robolectric only records the intent, so the settings screen is started below with that
        // same intent.
        val request = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals(SettingActivity::class.java.name, request.component!!.className)
        val setting = start(SettingActivity::class.java, request).get()
        setting.choose()
        setting.findViewById<TextView>(button).performClick()
        // Both Apply and Cancel must finish the screen.
        assertTrue(setting.isFinishing)
        // Hands the screen's result code and intent to MainActivity as Android would; the idle
        // then runs any work posted in response.
        shadowOf(main.get()).receiveResult(request, shadowOf(setting).resultCode, shadowOf(setting).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return setting
    }

    @Test
    fun settingsStartFromTheCurrentChoicesAndApplyReturnsThem() {
        // A saved dark theme and Japanese must appear already chosen when the screen opens.
        prefs.edit().putInt("themeNumber", 1).putString("localeLanguage", "ja").commit()
        val setting = settings(start(), R.id.textApply) {
            assertTrue(findViewById<CompoundButton>(R.id.switchTheme).isChecked)
            assertTrue(findViewById<CompoundButton>(R.id.radioLanguageJa).isChecked)
            assertTrue(!findViewById<CompoundButton>(R.id.switchResetLevel).isChecked)
        }
        val result = shadowOf(setting).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(setting).resultCode)
        // The reset flag is 0 when its switch is left off.
        assertEquals(0, result.getIntExtra("resetGameLevel", -1))
        assertEquals(1, result.getIntExtra("themeNumber", -1))
        assertEquals("ja", result.getStringExtra("localeLanguage"))
    }

    @Test
    fun cancelChangesNothing() {
        prefs.edit().putInt("gameLevel", 5).commit()
        val main = start()
        val before = main.get()
        val setting = settings(main, R.id.textCancel) {
            // Every choice is flipped before Cancel, so any leak would show in the preferences or
            // the level.
            check(R.id.switchResetLevel); check(R.id.switchTheme); check(R.id.radioLanguageJa)
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).resultCode)
        // Same instance: a cancel leaves MainActivity as it was.
        assertSame(before, main.get())
        // Only the level written above remains.
        assertEquals(mapOf("gameLevel" to 5), prefs.all)
        // Saved 5 counts from 0, so the screen shows Level: 6.
        assertEquals("Level: 6", main.get().text("textLevel").text)
    }

    @Test
    fun resetLevelSetsTheLevelBackToOne() {
        prefs.edit().putInt("gameLevel", 5).commit()
        val main = start()
        settings(main, R.id.textApply) { check(R.id.switchResetLevel) }
        // Level 1 on screen is 0 in the preferences.
        assertEquals(0, prefs.getInt("gameLevel", -1))
        assertEquals("Level: 1", main.get().text("textLevel").text)
    }

    @Test
    fun darkThemeIsSavedAndStaysAfterARestart() {
        val main = start()
        settings(main, R.id.textApply) { check(R.id.switchTheme) }
        assertEquals(1, prefs.getInt("themeNumber", -1))
        assertTrue(main.get().isNight())

        // Resets night mode to follow the system, so the restart has only the saved themeNumber to
        // go by.
        closeAll()
        val restarted = start()
        assertTrue(restarted.get().isNight())
        settings(restarted, R.id.textApply) { check(R.id.switchTheme) }
        assertTrue(!restarted.get().isNight())
    }

    @Test
    fun languageIsSavedAndShownOnBothScreens() {
        val main = start()
        settings(main, R.id.textApply) { check(R.id.radioLanguageJa) }
        assertEquals("ja", prefs.getString("localeLanguage", null))
        assertEquals("レベル: 1", main.get().text("textLevel").text)
        // A freshly started MainActivity also reads the saved language.
        assertEquals("レベル: 1", start().get().text("textLevel").text)
        settings(main, R.id.textApply) {
            assertEquals("適用", findViewById<TextView>(R.id.textApply).text)
            check(R.id.radioLanguageEn)
        }
        assertEquals("Level: 1", main.get().text("textLevel").text)
        settings(main, R.id.textApply) {
            assertEquals("Apply", findViewById<TextView>(R.id.textApply).text)
            check(R.id.radioLanguageSystem)
        }
        // Choosing the system language saves an empty string instead of a language code.
        assertEquals("", prefs.getString("localeLanguage", null))
    }
}
