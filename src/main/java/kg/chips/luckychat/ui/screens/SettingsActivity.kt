/*
 * Switches the app language between English and Russian. The stored locale decides which of the
 * two buttons is highlighted on open, and any other value leaves both as laid out. A click stores
 * the new code, applies it through Lingver and restarts this activity so its views reload in that
 * language. Back opens a fresh MainActivity instead of returning to the previous screen.
 */
package kg.chips.luckychat.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.yariksoffice.lingver.Lingver
import kg.chips.luckychat.R
import kg.chips.luckychat.helpers.PrefUtils

class SettingsActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var buttonRu: Button
    private lateinit var buttonEn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        buttonRu = findViewById(R.id.button_lang_ru)
        buttonEn = findViewById(R.id.button_lang_en)
        if (PrefUtils.locale == "en") {
            buttonEn.setBackgroundResource(R.drawable.lang_draw_blue)
            buttonRu.setBackgroundResource(R.drawable.lang_draw_white)
            buttonEn.setTextColor(resources.getColor(R.color.colorWhite))
            buttonRu.setTextColor(resources.getColor(R.color.colorBlack))
        } else if (PrefUtils.locale == "ru") {
            buttonEn.setBackgroundResource(R.drawable.lang_draw_white)
            buttonRu.setBackgroundResource(R.drawable.lang_draw_blue)
            buttonEn.setTextColor(resources.getColor(R.color.colorBlack))
            buttonRu.setTextColor(resources.getColor(R.color.colorWhite))
        }
        buttonEn.setOnClickListener(this)
        buttonRu.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_lang_en -> {
                changeLang("en")
            }
            R.id.button_lang_ru -> {
                changeLang("ru")
            }
        }
    }

    /**
     * Saves, applies, then relaunches and finishes, so one settings screen remains, e.g. tapping
     * Russian stores "ru" and the new screen opens with Russian highlighted.
     */
    private fun changeLang(lang: String) {
        PrefUtils.locale = lang
        Lingver.getInstance().setLocale(this, lang)
        startActivity(Intent(this, SettingsActivity::class.java))
        finish()
    }

    /**
     * No intent flags are set, so a MainActivity already below this screen stays on the stack
     * under the new one.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
