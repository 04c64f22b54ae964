/*
 * Serves two entry paths. Opened without a PRESET_CHANGE extra, it lists six presets; tapping one
 * returns a launcher shortcut whose intent reopens this activity carrying that preset's key.
 * Opened with the extra, as from such a shortcut, it passes the key to EqService with the
 * set-preset action and finishes without showing anything.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

class ShortcutActivity : Activity() {

    private lateinit var lv : ListView
    private lateinit var mContext: Context
    private var presetAction : String? = null

    /**
     * AdapterView.OnItemClickListener を implements した コンストラクタ の引数を定義
     */
    private fun onPresetItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l:Long) {
        val item = (adapterView as ListView).getItemAtPosition(i) as String
        // Positions must follow the order of presetList in onCreate: 0–2 are the headset, silent
        // and manner presets and 3–5 the three custom ones; for example, tapping the fifth row (i
        // = 4) stores "set01".
        val keyString = when (i) {
            0 -> headsetPreset
            1 -> silentPreset
            2 -> mannerPreset
            3 -> preset0Key
            4 -> preset1Key
            5 -> preset2Key
            else -> ""
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setClassName(mContext, ShortcutActivity::class.java.name)
        // This action replaces the ACTION_VIEW given to the constructor.
        intent.action = "preset_key"
        intent.putExtra("PRESET_CHANGE", keyString) // これによって onCreate で判定ができるようにする
        // The tapped row's label becomes the shortcut name.
        val shortcutIntent = createShortcutIntent(item, intent)
        setResult(RESULT_OK, shortcutIntent)
        finish()
    }

    // original shortcut intent
    fun createShortcutIntent(shortcutName: String, shortcutIntent: Intent) : Intent {
        val intent = Intent()
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName)
        val shortcutIconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon)
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource)
        intent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
        return intent
    }

    fun startServiceCompat(context: Context, serviceIntent:Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = this
        // Built the same way as in TimerReceiver and TimerJobService, so all three send the same
        // action to EqService.
        presetAction = getString(R.string.app_package) + "_SET_PRESET"

        val presetKey = intent.getStringExtra("PRESET_CHANGE")
        if (presetKey != null) { // PendingIntent から来た場合は preset の変更を行う
            val activityIntent = Intent(this, EqService::class.java)
            activityIntent.action = presetAction
            activityIntent.putExtra("preset_key", presetKey)
            // Send Intent with debugging tag
            activityIntent.putExtra("TAG", EqService.TAG)
            startServiceCompat(this, activityIntent)
            finish()
        } else { // ショートカットから来た場合は presetList を表示する
            // The list is shown only on this path; the other path finishes before any layout is
            // set.
            setContentView(R.layout.activity_shortcut)
            val presetList = arrayOf<String>(
                getString(R.string.preset_headset_text),
                getString(R.string.preset_silent_text),
                getString(R.string.preset_manner_text),
                getString(R.string.preset_custom1_text),
                getString(R.string.preset_custom2_text),
                getString(R.string.preset_custom3_text))
            lv = findViewById(R.id.listView)
            val adapter = ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, presetList)
            lv.adapter = adapter
            lv.onItemClickListener = AdapterView.OnItemClickListener(function = ::onPresetItemClick)
        }
    }

    companion object {
        private const val prefsFileName = "PrefrencesFile"
        private const val headsetPreset = "headset"
        private const val silentPreset = "silent"
        private const val mannerPreset = "manner"
        private const val preset0Key = "set00"
        private const val preset1Key = "set01"
        private const val preset2Key = "set02"
    }
}
