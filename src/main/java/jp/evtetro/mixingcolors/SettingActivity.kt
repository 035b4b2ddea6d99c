/*
 * Lets the user choose whether to reset the game level, switch the theme and pick a display
 * language, then hands those choices back to the activity that started it as a result. The
 * starting intent supplies the current theme number and language, which preset the switch and
 * radio buttons in onCreate. Apply packs the control states into result extras with RESULT_OK, and
 * cancel returns RESULT_CANCELED with no extras; both then close the screen. Separately,
 * attachBaseContext localizes this screen from the language stored in the "settings" preferences
 * before any view is inflated.
 */
package jp.evtetro.mixingcolors

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import java.util.Locale

/**
 * 設定画面
 */
class SettingActivity : AppCompatActivity() {

    // layout views
    private lateinit var vSwitchResetLevel: SwitchCompat
    private lateinit var vSwitchTheme: SwitchCompat

    private lateinit var vRadioLanguageSystem: RadioButton
    private lateinit var vRadioLanguageBg: RadioButton
    private lateinit var vRadioLanguageCs: RadioButton
    private lateinit var vRadioLanguageDa: RadioButton
    private lateinit var vRadioLanguageDe: RadioButton
    private lateinit var vRadioLanguageEl: RadioButton
    private lateinit var vRadioLanguageEn: RadioButton
    private lateinit var vRadioLanguageEs: RadioButton
    private lateinit var vRadioLanguageEt: RadioButton
    private lateinit var vRadioLanguageFi: RadioButton
    private lateinit var vRadioLanguageFr: RadioButton
    private lateinit var vRadioLanguageHu: RadioButton
    private lateinit var vRadioLanguageIt: RadioButton
    private lateinit var vRadioLanguageJa: RadioButton
    private lateinit var vRadioLanguageLt: RadioButton
    private lateinit var vRadioLanguageLv: RadioButton
    private lateinit var vRadioLanguageNl: RadioButton
    private lateinit var vRadioLanguagePl: RadioButton
    private lateinit var vRadioLanguagePt: RadioButton
    private lateinit var vRadioLanguageRo: RadioButton
    private lateinit var vRadioLanguageRu: RadioButton
    private lateinit var vRadioLanguageSk: RadioButton
    private lateinit var vRadioLanguageSv: RadioButton
    private lateinit var vRadioLanguageTh: RadioButton
    private lateinit var vRadioLanguageZh: RadioButton

    private lateinit var vTextApply: TextView
    private lateinit var vTextCancel: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting)

        supportActionBar?.hide()


        // layout views
        vTextApply = findViewById(R.id.textApply)
        vTextCancel = findViewById(R.id.textCancel)

        vSwitchResetLevel = findViewById(R.id.switchResetLevel)
        vSwitchTheme = findViewById(R.id.switchTheme)

        vRadioLanguageSystem = findViewById(R.id.radioLanguageSystem)
        vRadioLanguageEn = findViewById(R.id.radioLanguageEn)
        vRadioLanguageJa = findViewById(R.id.radioLanguageJa)


        // バンドルのデータを取得
        // Any nonzero theme number turns the switch on, but apply only ever sends back 0 or 1.
        val themeNumber: Int = intent.getIntExtra("themeNumber", 0)
        vSwitchTheme.isChecked = (themeNumber != 0)

        // A missing extra becomes an empty string, and any code other than "en" or "ja" (for
        // example "fr") falls to the else branch, so the system-language option is checked.
        var language = intent.getStringExtra("localeLanguage") ?: String()
        when (language) {
            "en" -> {
                vRadioLanguageEn.isChecked = true
            }
            "ja" -> {
                vRadioLanguageJa.isChecked = true
            }
            else -> {
                vRadioLanguageSystem.isChecked = true
            }
        }


        vTextApply.setOnClickListener { onClickApply() }
        vTextCancel.setOnClickListener { onClickCancel() }
    }

    private fun onClickApply() {
        // Switch states travel as Int extras, so each is flattened to 1 when checked and 0
        // otherwise.
        val resetGameLevel: Int = if (vSwitchResetLevel.isChecked) 1 else 0
        val themeNumber: Int = if (vSwitchTheme.isChecked) 1 else 0

        // Only the En and Ja buttons are tested; with the system option checked the empty string
        // is sent, matching how onCreate maps an empty code to the system option.
        val language: String = when {
            vRadioLanguageEn.isChecked -> "en"
            vRadioLanguageJa.isChecked -> "ja"
            else -> String()
        }
        val intent = Intent().apply {
            putExtra("resetGameLevel", resetGameLevel)
            putExtra("themeNumber", themeNumber)
            putExtra("localeLanguage", language)
        }
        // The caller receives these three extras only with RESULT_OK; on cancel it gets an empty
        // intent.
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun onClickCancel() {
        val intent = Intent()
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun attachBaseContext(base: Context) {
        // The language comes from stored preferences, not from the intent extra that drives the
        // radio buttons, and it must be applied here because the base context is fixed once
        // super.attachBaseContext runs.
        val sharedPref = base.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val localeLanguage = sharedPref.getString("localeLanguage", String()) ?: String()
        // An empty stored code means follow the system locale, so the base context is passed
        // through unchanged.
        val locale = if(localeLanguage != String()) Locale(localeLanguage) else null

        val newContext = if (locale != null) {
            // The configuration is copied so that the base context's own configuration is left as
            // it was.
            val config = Configuration(base.resources.configuration)
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                    val localeList = LocaleList(locale)
                    // On API 24 and later this also replaces the process-wide default locale list,
                    // not just this screen's configuration.
                    LocaleList.setDefault(localeList)
                    config.setLocales(localeList)
                }
                else -> {
                    // Before API 24 only a single locale can be set on the configuration.
                    config.setLocale(locale)
                }
            }
            base.createConfigurationContext(config)
        } else {
            base
        }
        super.attachBaseContext(newContext)
    }
}
