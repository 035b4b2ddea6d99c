/*
 * Runs a color-mixing puzzle in which the player taps paint pots to build up counts whose blended
 * CMY color must match a target swatch in the same proportions. game() resets the board and calls
 * quest(), which picks distinct paints and a reduced random ratio, then draws the target. Each tap
 * raises a counter, redraws the mix through stageMixColor() and lets answerCheck() show Next. View
 * alpha values also serve as enabled flags, and every click handler checks them. Level, theme and
 * language are stored in SharedPreferences, changed in a settings activity whose result calls
 * recreate(), and applied in attachBaseContext() and onCreate().
 */
package jp.evtetro.mixingcolors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.util.Locale

class MainActivity : AppCompatActivity(), GiveupDialogFragment.GiveupDialogLister {

    /**
     * One paint or mix as cyan, magenta and yellow amounts; variationCmy keeps each part within 0
     * to 1, while running sums in the staging methods may go higher until they are normalized.
     */
    data class Cmy(
        var c: Float,
        var m: Float,
        var y: Float,
    )

    /**
     * Levels come in groups of this size: gameLevel / 6 sets how many extra paints are shown, and
     * gameLevel % 6 sets the largest count a paint can need.
     */
    private val gameLevelStep = 6

    /**
     * Counts the puzzle expects for each of the six slots; hidden slots stay 0, which
     * stageTargetColor and answerCheck rely on to ignore them.
     */
    private var answer: Array<Int> = arrayOf(0, 0, 0, 0, 0, 0)
    /**
     * Paint assigned to each slot for the current puzzle; quest() overwrites only active slots, so
     * hidden slots may keep old paints, which is harmless because their counts are 0.
     */
    private var paintCmy: Array<Cmy> = arrayOf(
        Cmy(0f, 0f, 0f),
        Cmy(0f, 0f, 0f),
        Cmy(0f, 0f, 0f),
        Cmy(0f, 0f, 0f),
        Cmy(0f, 0f, 0f),
        Cmy(0f, 0f, 0f),
    )
   /**
    * Pool of twelve paints; each has at least one part equal to 1, so any mix with a nonzero count
    * has a maximum of at least 1 and, after normalization, its color depends only on the ratio of
    * counts.
    */
   private val variationCmy: List<Cmy> = listOf(
        Cmy(1f, 0f, 0f),
        Cmy(0f, 1f, 0f),
        Cmy(0f, 0f, 1f),
        Cmy(1f, .7f, 0f),
        Cmy(1f, 0f, .7f),
        Cmy(1f, .7f, .7f),
        Cmy(.5f, 1f, 0f),
        Cmy(0f, 1f, .7f),
        Cmy(.7f, 1f, .7f),
        Cmy(.7f, 0f, 1f),
        Cmy(0f, .7f, 1f),
        Cmy(.7f, .7f, 1f),
    )

   private var destroyFlag = false
    private var gameLevel = 0
    /**
     * Number of resets in the current puzzle; the third one reveals the give-up button.
     */
    private var resetCount = 0

    private var themeNumber = 0
    private var localeLanguage = ""

    private lateinit var adView: AdView

    private lateinit var vAdContainer: LinearLayout
    private lateinit var vTextSetting: TextView
    private lateinit var vTextLevel: TextView
    private lateinit var vTextNext: TextView
    private lateinit var vTextReset: TextView
    private lateinit var vTextGiveup: TextView
    private lateinit var vTextResume: TextView
    private lateinit var vTextPaintNum: List<TextView>
    private lateinit var vImageStageTarget: ImageView
    private lateinit var vImageStageMix: ImageView
    private lateinit var vImagePaintColor: List<ImageView>
    private lateinit var vImagePaintTray: List<ImageView>

    /**
     * Handles the settings screen's result: only RESULT_OK with data is used, a resetGameLevel
     * extra of 1 returns to the first level, and changed theme or language are saved before
     * recreate() rebuilds the activity so attachBaseContext and onCreate apply them.
     */
    private val settingStartForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        result.data ?: return@registerForActivityResult
        val resetLevel = result.data?.getIntExtra(RESET_GAME_LEVEL, 0)
        if (resetLevel == 1) {
            gameLevel = 0
            saveGameLevel()
        }
        val oldThemeNumber = themeNumber
        // A missing extra falls back to 0, which setTheme treats as light mode.
        themeNumber = result.data?.getIntExtra(THEME_NUMBER, 0) ?: 0
        if (oldThemeNumber != themeNumber) {
            saveThemeNumber()
        }
        val oldLocaleLanguage = localeLanguage
        localeLanguage = result.data?.getStringExtra(LOCALE_LANGUAGE) ?: ""
        if (localeLanguage != oldLocaleLanguage) {
            saveLocaleLanguage()
        }
        recreate()
    }

    /**
     * Works out the banner width in dp: the container's pixel width, or the screen width if the
     * container is not yet laid out and reports 0, divided by density; for example 1080 px at
     * density 2.75 gives 392 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = vAdContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

   /**
    * Binds every view before anything uses it, applies the saved theme, loads the level that the
    * game() call in onResume needs, wires the click handlers and starts the banner ad.
    */
   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar?.hide()

        vAdContainer = findViewById(R.id.ad_container)
        vTextSetting = findViewById(R.id.textSetting)
        vTextLevel = findViewById(R.id.textLevel)
        vTextNext = findViewById(R.id.textNext)
        vTextReset = findViewById(R.id.textReset)
        vTextGiveup = findViewById(R.id.textGiveup)
        vTextResume = findViewById(R.id.textResume)
        vTextPaintNum = listOf(
            findViewById(R.id.textPaintNum1),
            findViewById(R.id.textPaintNum2),
            findViewById(R.id.textPaintNum3),
            findViewById(R.id.textPaintNum4),
            findViewById(R.id.textPaintNum5),
            findViewById(R.id.textPaintNum6),
        )
        vImageStageTarget = findViewById(R.id.imageStageTarget)
        vImageStageMix = findViewById(R.id.imageStageMix)
        vImagePaintColor = listOf(
            findViewById(R.id.imagePaintColor1),
            findViewById(R.id.imagePaintColor2),
            findViewById(R.id.imagePaintColor3),
            findViewById(R.id.imagePaintColor4),
            findViewById(R.id.imagePaintColor5),
            findViewById(R.id.imagePaintColor6),
        )
        vImagePaintTray = listOf(
            findViewById(R.id.imagePaintTray1),
            findViewById(R.id.imagePaintTray2),
            findViewById(R.id.imagePaintTray3),
            findViewById(R.id.imagePaintTray4),
            findViewById(R.id.imagePaintTray5),
            findViewById(R.id.imagePaintTray6),
        )

        loadThemeNumber()
        setTheme()
        loadGameLevel()

        vTextSetting.setOnClickListener { onClickSetting() }
        vTextReset.setOnClickListener { onClickReset() }
        vTextGiveup.setOnClickListener { onClickGiveup() }
        vTextResume.setOnClickListener { onClickResume() }
        vTextNext.setOnClickListener { onClickNext() }

        // Each pot passes its own slot index, so the lists of counters, pots and trays must stay
        // in the same order.
        for (i in 0..5) {
            vImagePaintColor[i].setOnClickListener {
                onClickPaintColor(i)
            }
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this) { }
        adView = AdView(this)
        vAdContainer.addView(adView)
        loadBanner()
    }

    /**
     * Starts a new puzzle at the current level each time the activity returns to the foreground,
     * including after creation.
     */
    override fun onResume() {
        super.onResume()
        game()
    }

    override fun onDestroy() {
        destroyFlag = true
        super.onDestroy()
    }

    private fun loadBanner() {
        adView.adUnitId = AD_UNIT_ID
        adView.setAdSize(getAdSize())

        val adRequest = AdRequest.Builder().build()

        // Start loading the ad.
        adView.loadAd(adRequest)
    }

    /**
     * For example gameLevel 8 gives large step 1 (three paints) and small step 2 (counts from 1 to
     * 3).
     */
    private fun gameLargeStep(): Int { return gameLevel / gameLevelStep }
    private fun gameSmallStep(): Int { return gameLevel % gameLevelStep }

    /**
     * Clears the board (hides the buttons and every pot, zeroes the counters, whitens the mix),
     * builds a new puzzle and then shows two pots plus one more for each large step, up to six
     * from gameLevel 24.
     */
    private fun game() {
        destroyFlag = false

        vTextReset.alpha = 0f
        vTextGiveup.alpha = 0f
        vTextNext.alpha = 0f
        vTextResume.alpha = 0f
        for (i in 0..5) {
            setPaintAlpha(i, 0)
            vTextPaintNum[i].text = "0"
            vTextPaintNum[i].setTextColor(ContextCompat.getColor(this, R.color.text))
            vTextPaintNum[i].setBackgroundColor(Color.TRANSPARENT)
        }
        setMixColor(Color.WHITE)

        quest()

        setPaintColor(0); setPaintColor(1);
        setPaintAlpha(0, 1); setPaintAlpha(1, 1)
        if (0 < gameLargeStep()) { setPaintColor(2); setPaintAlpha(2, 1) }
        if (1 < gameLargeStep()) { setPaintColor(3); setPaintAlpha(3, 1) }
        if (2 < gameLargeStep()) { setPaintColor(4); setPaintAlpha(4, 1) }
        if (3 < gameLargeStep()) { setPaintColor(5); setPaintAlpha(5, 1) }

        // The level shown to the player starts at 1, while gameLevel starts at 0.
        vTextLevel.text = getString(R.string.level) + ": " + (gameLevel + 1).toString()

        resetCount = 0
    }

    /**
     * Draws a shuffled index list so that every active slot gets a different paint, and gives each
     * active slot a count of 1 to smallStep + 1.
     */
    private fun quest() {
        answer = arrayOf(0, 0, 0, 0, 0, 0)
        val list = listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11).shuffled()
        paintCmy[0] = variationCmy[list[0]]
        paintCmy[1] = variationCmy[list[1]]
        // Math.random() is below 1, so with small step 2 the product is below 3 and the count is
        // 1, 2 or 3.
        answer[0] = ( (gameSmallStep() + 1) * Math.random()).toInt() + 1
        answer[1] = ( (gameSmallStep() + 1) * Math.random()).toInt() + 1
        if (0 < gameLargeStep()) {
            paintCmy[2] = variationCmy[list[2]]
            answer[2] = ( (gameSmallStep() + 1) * Math.random()).toInt() + 1
        }
        if (1 < gameLargeStep()) {
            paintCmy[3] = variationCmy[list[3]]
            answer[3] = ( (gameSmallStep() + 1) * Math.random()).toInt() + 1
        }
        if (2 < gameLargeStep()) {
            paintCmy[4] = variationCmy[list[4]]
            answer[4] = ( (gameSmallStep() + 1) * Math.random()).toInt() + 1
        }
        if (3 < gameLargeStep()) {
            paintCmy[5] = variationCmy[list[5]]
            answer[5] = ( (gameSmallStep() + 1) * Math.random()).toInt() + 1
        }
        slimmingAnswer()
        stageTargetColor(answer[0], answer[1], answer[2], answer[3], answer[4], answer[5])
    }
    /**
     * Divides the answer by a shared factor so the ratio is in lowest terms; counts never exceed
     * 6, so checking 7 down to 2 reaches the greatest common divisor first, for example (2, 4)
     * becomes (1, 2) and (6, 6) becomes (1, 1).
     */
    private fun slimmingAnswer() {
        slimmingAnswer2(7)
        slimmingAnswer2(6)
        slimmingAnswer2(5)
        slimmingAnswer2(4)
        slimmingAnswer2(3)
        slimmingAnswer2(2)
    }
    private fun slimmingAnswer2(num: Int) {
        // Zero counts of hidden slots pass the check because 0 % num is 0.
        if (answer.all { it % num == 0 }) { for (i in answer.indices) { answer[i] = answer[i] / num } }
    }
    /**
     * Accepts any whole multiple of the answer: num[0] sets the multiplier and every active slot
     * must equal that multiple of its own count, so with answer (1, 2) the taps (2, 4) show Next
     * but (2, 3) do not.
     */
    private fun answerCheck() {
        vTextNext.alpha = 0f
        val num = arrayOf(getTextInt(0), getTextInt(1), getTextInt(2), getTextInt(3), getTextInt(4), getTextInt(5))
        if ( num[0] != 0 && num[0] % answer[0] == 0 ) {
            val base = num[0] / answer[0]
            for (i in 1..5) {
                // Hidden slots have answer 0 and are skipped; their counters stay 0 because their
                // pots ignore taps.
                if ( answer[i] != 0 && ( num[i] % answer[i] != 0 || num[i] / answer[i] != base ) ) { return }
            }
            vTextNext.alpha = 1f
        }
    }

    /**
     * Adds each paint's CMY weighted by its count, then divides by the largest part when it
     * exceeds 1; for example (1,0,0)×1 plus (0,1,0)×2 gives (1,2,0), then (0.5,1,0), shown as
     * rgb(127,0,255).
     */
    private fun stageTargetColor(n1: Int, n2: Int, n3: Int, n4: Int, n5: Int, n6: Int) {
        var cmy = Cmy(0f, 0f, 0f)
        cmy.c = cmy.c + paintCmy[0].c * n1
        cmy.m = cmy.m + paintCmy[0].m * n1
        cmy.y = cmy.y + paintCmy[0].y * n1
        cmy.c = cmy.c + paintCmy[1].c * n2
        cmy.m = cmy.m + paintCmy[1].m * n2
        cmy.y = cmy.y + paintCmy[1].y * n2
        cmy.c = cmy.c + paintCmy[2].c * n3
        cmy.m = cmy.m + paintCmy[2].m * n3
        cmy.y = cmy.y + paintCmy[2].y * n3
        cmy.c = cmy.c + paintCmy[3].c * n4
        cmy.m = cmy.m + paintCmy[3].m * n4
        cmy.y = cmy.y + paintCmy[3].y * n4
        cmy.c = cmy.c + paintCmy[4].c * n5
        cmy.m = cmy.m + paintCmy[4].m * n5
        cmy.y = cmy.y + paintCmy[4].y * n5
        cmy.c = cmy.c + paintCmy[5].c * n6
        cmy.m = cmy.m + paintCmy[5].m * n6
        cmy.y = cmy.y + paintCmy[5].y * n6
        val max = maxOf(cmy.c, cmy.m, cmy.y)
        if (max > 1f) {
            cmy.c = cmy.c / max
            cmy.m = cmy.m / max
            cmy.y = cmy.y / max
        }
        setTargetColor(cmyToRgb(cmy.c, cmy.m, cmy.y))
    }
    /**
     * Mixes like stageTargetColor but reads the counts from the counters of visible pots only.
     */
    private fun stageMixColor() {
        var cmy = Cmy(0f, 0f, 0f)
        for (i in 0..5) {
            if (vImagePaintColor[i].alpha == 1f) {
                val text = getTextInt(i)
                cmy.c = cmy.c + paintCmy[i].c * text
                cmy.m = cmy.m + paintCmy[i].m * text
                cmy.y = cmy.y + paintCmy[i].y * text
            }
        }
        val max = maxOf(cmy.c, cmy.m, cmy.y)
        if (max > 1f) {
            cmy.c /= max
            cmy.m /= max
            cmy.y /= max
        }
        setMixColor(cmyToRgb(cmy.c, cmy.m, cmy.y))
    }

    /**
     * Turns each CMY part into its complementary RGB channel scaled to 0–255, truncating, so 0.5
     * gives 127.
     */
    private fun cmyToRgb(c: Float, m: Float, y: Float): Int {
        return Color.rgb(((1f - c) * 0xff).toInt(), ((1f - m) * 0xff).toInt(), ((1f - y) * 0xff).toInt())
    }
    private fun paintCmyToRgb(num: Int): Int {
        return Color.rgb(((1f - paintCmy[num].c) * 0xff).toInt(), ((1f - paintCmy[num].m) * 0xff).toInt(), ((1f - paintCmy[num].y) * 0xff).toInt())
    }

    // 入力取り消し
    private fun onClickReset() {
        if (vTextReset.alpha != 1f) { return }
        for (i in 0..5) {
            vTextPaintNum[i].text = "0"
        }
        vTextReset.alpha = 0f; vTextNext.alpha = 0f
        stageMixColor()
        resetCount++
        if (resetCount > 2) { vTextGiveup.alpha = 1f }
    }
    // 降参
    private fun onClickGiveup() {
        if (vTextGiveup.alpha != 1f) { return }
        vTextGiveup.alpha = 0f
        val dialog = GiveupDialogFragment()
        dialog.show(supportFragmentManager, "")
    }
    /**
     * Shows the answer in red and offers Resume; while Resume is visible, onClickPaintColor
     * ignores taps.
     */
    override fun onGiveupDialogPositiveClick(dialog: DialogFragment) {
        for (i in 0..5) {
            vTextPaintNum[i].text = answer[i].toString()
            vTextPaintNum[i].setTextColor(Color.RED)
        }
        vTextReset.alpha = 0f; vTextResume.alpha = 1f;
    }
    override fun onGiveupDialogNegativeClick(dialog: DialogFragment) {
        vTextGiveup.alpha = 1f
    }

    // リプレイ
    private fun onClickResume() {
        if (vTextResume.alpha != 1f) { return }
        vTextResume.alpha = 0f
        game()
    }
    // 次のゲームへ
    private fun onClickNext() {
        if (vTextNext.alpha != 1f) { return }
        vTextNext.alpha = 0f
        gameLevel += 1
        saveGameLevel()
        game()
    }
    // 絵の具が押された
    private fun onClickPaintColor(num: Int) {
        if (vImagePaintColor[num].alpha != 1f) { return }
        if (vTextResume.alpha == 1f) { return }
        vTextReset.alpha = 1f
        addPaintText(num)
        stageMixColor()
        answerCheck()
    }

    private fun setTargetColor(c: Int) {
        vImageStageTarget.setColorFilter(c)
    }
    private fun setMixColor(c: Int) {
        vImageStageMix.setColorFilter(c)
    }
    private fun setPaintColor(num: Int) {
        vImagePaintColor[num].setColorFilter(paintCmyToRgb(num))
    }
    /**
     * The pot, tray and counter of a slot are shown or hidden together; alpha 1 also lets the pot
     * take taps.
     */
    private fun setPaintAlpha(num: Int, alpha: Int) {
        vImagePaintColor[num].alpha = alpha.toFloat()
        vImagePaintTray[num].alpha = alpha.toFloat()
        vTextPaintNum[num].alpha = alpha.toFloat()
    }
    private fun addPaintText(num: Int) {
        vTextPaintNum[num].text = (getTextInt(num) + 1).toString()
    }
    /**
     * Counters are set only to decimal digits in this class, so parsing them as an Int holds.
     */
    private fun getTextInt(num: Int): Int {
        return vTextPaintNum[num].text.toString().toInt()
    }
    /**
     * Passes the current theme and language to the settings screen under keys matching
     * THEME_NUMBER and LOCALE_LANGUAGE; its result is handled by settingStartForResult.
     */
    private fun onClickSetting() {
        destroyFlag = true
        val intent = Intent(applicationContext, SettingActivity::class.java)
        intent.putExtra("themeNumber", themeNumber)
        intent.putExtra("localeLanguage", localeLanguage)
        settingStartForResult.launch(intent)
    }

    private fun saveGameLevel() {
        val preferences = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(GAME_LEVEL, gameLevel)
        editor.apply()
    }
    private fun loadGameLevel() {
        val preferences = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        gameLevel = preferences.getInt(GAME_LEVEL, 0)
    }

    private fun saveThemeNumber() {
        val preferences = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(THEME_NUMBER, themeNumber)
        editor.apply()
    }
    private fun loadThemeNumber() {
        val preferences = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        themeNumber = preferences.getInt(THEME_NUMBER, 0)
    }
    /**
     * Values other than 0 and 1 leave the night mode as it was.
     */
    private fun setTheme() {
        when (themeNumber) {
            0 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            1 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    private fun saveLocaleLanguage() {
        val preferences = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(LOCALE_LANGUAGE, localeLanguage)
        editor.apply()
    }
    private fun loadLocaleLanguage() {
        val preferences = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        localeLanguage = preferences.getString(LOCALE_LANGUAGE, "") ?: ""
    }

    /**
     * Runs before onCreate, so it reads the saved language from the base context's preferences; an
     * empty value keeps the system locale, otherwise a copied configuration with that locale
     * becomes the activity's context.
     */
    override fun attachBaseContext(base: Context) {
        val preferences = base.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        localeLanguage = preferences.getString(LOCALE_LANGUAGE, "") ?: ""
        val locale: Locale? = if ( localeLanguage != "" ) Locale(localeLanguage) else null
        if (locale != null) {
            val config = Configuration(base.resources.configuration)
            // From Android N on, locales are set as a list and as the default list; older versions
            // take a single locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val localeList = LocaleList(locale)
                LocaleList.setDefault(localeList)
                config.setLocales(localeList)
            } else {
                config.setLocale(locale);
            }
            super.attachBaseContext(base.createConfigurationContext(config));
        } else {
            super.attachBaseContext(base)
        }
    }

    /**
     * SETTINGS names the preferences file; the other keys serve as preference keys and, except
     * GAME_LEVEL, as extra names in the settings result.
     */
    companion object {
        const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        const val SETTINGS = "settings"
        const val GAME_LEVEL = "gameLevel"
        const val THEME_NUMBER = "themeNumber"
        const val RESET_GAME_LEVEL = "resetGameLevel"
        const val LOCALE_LANGUAGE = "localeLanguage"
    }
}
