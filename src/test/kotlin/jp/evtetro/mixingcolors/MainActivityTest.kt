/*
 * Drives MainActivity under Robolectric through taps and checks what its views show: level text,
 * visible paints, mix counts, colour filters and the Reset, Next, Give up and Resume buttons.
 * Every activity is started through start, which records its controller so closeAll, run after
 * each test, can destroy it; startMain writes the saved level first, so the activity reads it when
 * it is created. Views are looked up by resource name, and a button counts as shown only when
 * fully opaque.
 */
package jp.evtetro.mixingcolors

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Shared by every test class in this package; only closeAll empties it.
 */
private val started = mutableListOf<ActivityController<*>>()
/**
 * setup() takes the activity through create, start and resume and makes it visible, so its views
 * exist before a test taps them.
 */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also { started += it }

/**
 * Destroys what a test started: a live activity of one test would otherwise be recreated by the
 * next one's night mode and set its own. Then the night mode is reset.
 */
fun closeAll() {
    started.forEach { it.close() }
    started.clear()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}

/** Starts MainActivity with the given saved level (counted from 0); the helpers below find its views by name. */
fun startMain(level: Int = 0): MainActivity {
    // commit writes at once, so the level is saved before the activity is built.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putInt("gameLevel", level).commit()
    return start(MainActivity::class.java).get()
}
/**
 * Resolves the id from its name at run time, so each helper needs no R field for the view.
 */
fun MainActivity.text(name: String): TextView =
    findViewById(resources.getIdentifier(name, "id", packageName))
/**
 * Paint buttons are numbered from 1, imagePaintColor1 to imagePaintColor6.
 */
fun MainActivity.paint(i: Int): ImageView =
    findViewById(resources.getIdentifier("imagePaintColor$i", "id", packageName))
/**
 * The six mixing counts as strings in paint order; a fresh puzzle gives six "0".
 */
fun MainActivity.counts() = (1..6).map { text("textPaintNum$it").text.toString() }
fun MainActivity.mix() = findViewById<ImageView>(R.id.imageStageMix).colorFilter
/**
 * An empty mix carries this filter; PorterDuffColorFilter compares by colour and mode, so a new
 * instance still equals the activity's.
 */
val white = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
/**
 * Only alpha exactly 1 counts as shown; any other alpha counts as hidden.
 */
fun TextView.shown() = alpha == 1f

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun close() = closeAll()

    @Test
    fun startBuildsTheFirstPuzzle() {
        val main = startMain()
        // Starting with no theme saved leaves night mode switched off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Level: 1", main.text("textLevel").text)
        // Saved level 0 shows only the first two paints.
        assertEquals(listOf(1f, 1f, 0f, 0f, 0f, 0f), (1..6).map { main.paint(it).alpha })
        assertEquals(List(6) { "0" }, main.counts())
        assertEquals(white, main.mix())
        // The target already has a colour while the mix is still empty.
        assertNotEquals(white, main.findViewById<ImageView>(R.id.imageStageTarget).colorFilter)
        assertTrue(listOf("textReset", "textNext", "textGiveup", "textResume").none { main.text(it).shown() })
    }

    @Test
    fun onePaintMoreForEachBlockOfSixLevelsUpToSix() {
        // Pairs of saved level and visible paints: 5 is the last level of the first block of six
        // and keeps 2, each later block of six adds one, and from 24 on all 6 show, so 40 still
        // gives 6.
        for ((level, paints) in listOf(5 to 2, 6 to 3, 12 to 4, 18 to 5, 24 to 6, 40 to 6)) {
            assertEquals(paints, (1..6).count { startMain(level).paint(it).alpha == 1f })
        }
    }

    @Test
    fun mixingCountsThatAreAWholeMultipleOfTheAnswerShowsNext() {
        // At the start of a block every answer count is 1.
        val main = startMain()
        // One of paint 1 and none of paint 2 is no multiple of the 1:1 answer, so Reset appears
        // but Next stays hidden.
        main.paint(1).performClick()
        assertEquals(listOf("1", "0"), main.counts().take(2))
        assertTrue(main.text("textReset").shown())
        assertNotEquals(white, main.mix())
        assertTrue(!main.text("textNext").shown())
        main.paint(2).performClick()
        assertTrue(main.text("textNext").shown())
        // 2:1 breaks the ratio and hides Next again; 2:2 below is a multiple once more.
        main.paint(1).performClick()
        assertTrue(!main.text("textNext").shown())
        main.paint(2).performClick()
        assertTrue(main.text("textNext").shown())
    }

    @Test
    fun nextRaisesAndSavesTheLevel() {
        val main = startMain()
        main.paint(1).performClick(); main.paint(2).performClick()
        main.text("textNext").performClick()
        assertEquals("Level: 2", main.text("textLevel").text)
        // The saved level counts from 0, so Level: 2 on screen is 1 in the preferences.
        assertEquals(1, main.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("gameLevel", -1))
        assertEquals(List(6) { "0" }, main.counts())
        assertTrue(!main.text("textNext").shown())
    }

    @Test
    fun hiddenButtonsAndPaintsIgnoreTaps() {
        val main = startMain()
        // Paint 3 is hidden at level 0, so its tap must leave the counts alone.
        main.paint(3).performClick()
        assertEquals(List(6) { "0" }, main.counts())
        for (button in listOf("textNext", "textReset", "textGiveup", "textResume")) {
            main.text(button).performClick()
        }
        assertEquals("Level: 1", main.text("textLevel").text)
        // No dialog fragment was added, so the hidden Give up did nothing.
        assertTrue(main.supportFragmentManager.fragments.isEmpty())
        assertTrue(listOf("textReset", "textNext", "textGiveup", "textResume").none { main.text(it).shown() })
    }

    @Test
    fun resetClearsTheMixAndGiveUpShowsFromTheThirdReset() {
        val main = startMain()
        // Give up is checked hidden before each of the three resets.
        repeat(3) {
            assertTrue(!main.text("textGiveup").shown())
            main.paint(1).performClick(); main.paint(2).performClick()
            main.text("textReset").performClick()
            assertEquals(List(6) { "0" }, main.counts())
            assertTrue(!main.text("textReset").shown() && !main.text("textNext").shown())
            assertEquals(white, main.mix())
        }
        assertTrue(main.text("textGiveup").shown())
    }

    /**
     * Fills and resets three times to bring up Give up, taps it and answers the dialog with
     * button; idling the looper runs the fragment transaction and the button's handling before the
     * caller checks.
     */
    private fun giveUp(main: MainActivity, button: Int) {
        repeat(3) { main.paint(1).performClick(); main.text("textReset").performClick() }
        main.text("textGiveup").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one fragment, the dialog, is attached.
        val dialog = (main.supportFragmentManager.fragments.single() as DialogFragment).dialog as AlertDialog
        assertEquals("Give up", shadowOf(dialog).title)
        assertTrue(!main.text("textGiveup").shown())
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun giveUpShowsTheAnswerAndResumeStartsANewPuzzle() {
        val main = startMain()
        giveUp(main, AlertDialog.BUTTON_POSITIVE)
        // The level 0 answer, one of paint 1 and one of paint 2, is shown in red.
        assertEquals(listOf("1", "1", "0", "0", "0", "0"), main.counts())
        assertEquals(Color.RED, main.text("textPaintNum1").currentTextColor)
        assertTrue(main.text("textResume").shown())
        // Paint taps are ignored while the answer is shown.
        main.paint(1).performClick()
        assertEquals("1", main.counts()[0])

        main.text("textResume").performClick()
        // Resume keeps the level; a given-up puzzle does not count as solved.
        assertEquals("Level: 1", main.text("textLevel").text)
        assertEquals(List(6) { "0" }, main.counts())
        assertNotEquals(Color.RED, main.text("textPaintNum1").currentTextColor)
        assertTrue(!main.text("textResume").shown())
    }

    @Test
    fun cancellingGiveUpShowsGiveUpAgain() {
        val main = startMain()
        giveUp(main, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(main.text("textGiveup").shown())
        assertTrue(!main.text("textResume").shown())
    }

    @Test
    fun bannerIsSetUpInTheAdContainer() {
        val main = startMain()
        val container = main.findViewById<LinearLayout>(R.id.ad_container)
        val adView = container.getChildAt(0) as AdView
        assertEquals(MainActivity.AD_UNIT_ID, adView.adUnitId)
        val metrics = main.resources.displayMetrics
        // The banner is as wide as the screen in dp: pixel width divided by density.
        assertEquals((metrics.widthPixels / metrics.density).toInt(), adView.getAdSize()!!.width)
        // In the stub only loadAd sets request, so a non-null one shows the ad was loaded.
        assertTrue(adView.request != null)
    }
}
