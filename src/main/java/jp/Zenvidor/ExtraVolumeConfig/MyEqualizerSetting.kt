/*
 * Builds the equalizer editor screen in code for one preset, whose name comes from the "edit"
 * extra. The screen shows an enable switch, a description, a label naming the preset, and one
 * BandSeekBarView for each band reported by EqualizerParams. The switch writes to the shared
 * preference file and then restarts EqService with the set-volume action so the service reloads.
 * Each band bar gets its own preference key and is given its saved value as its starting value.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import shared.ui.common.BandSeekBarView

class MyEqualizerSetting : Activity() {

	companion object {

		private const val prefsFileName = "PrefrencesFile"
		private const val presetHeadset = "headset"
		private const val presetSilent = "silent"
		private const val presetManner = "manner"
		private const val presetCustom1 = "set00"
		private const val presetCustom2 = "set01"
		private const val presetCustom3 = "set02"
	}

	lateinit var sp: SharedPreferences
    private var eqActionName: String? = null
    /**
     * Each band bar spans -gainRange to +gainRange, so it runs from -20 to +20.
     */
    private val gainRange = 20 // 増幅レベルの上限

	val viewCache = mutableMapOf<Int, View>()

	/**
	 * On API 26 and above the service must be started as a foreground service, and the system then
	 * expects it to call startForeground soon.
	 */
	fun startEqService(context: Context, serviceIntent: Intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 26以上なら引数にContextを付けて startForegroundServiceを呼び出します。
			context.startForegroundService(serviceIntent)
		} else {
			// それ以下は今までのように startService を呼びます
			context.startService(serviceIntent)
		}
	}
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// イコライザー設定用のインテントアクション
		eqActionName = getString(R.string.app_package)+"_SET_EXTRAVOLUME"

		val prefs = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
		this.sp = prefs

		/// 呼び出し元から表示対象のプリセットを受け取る
		val intent = getIntent()
		// The name "test" is used only when there is no intent; it matches none of the preset
		// constants.
		val edit = if (intent != null) intent.getStringExtra("edit")!! else "test"

		val topUi = LinearLayout(this).apply {
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
			)
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.TOP
		}

		val equalizerSwitch = Switch(this).apply {
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			)
			text = this@MyEqualizerSetting.getString(R.string.equalizer)
			// The switch reflects the preset named by "preset_key" (default "set00"), which may
			// differ from the preset being edited here.
			val key = prefs.getString("preset_key", presetCustom1)!!
			isChecked = prefs.getBoolean("checkbox_equalizer_enable"+key, false)

			setOnCheckedChangeListener { buttonView, isChecked ->
				val editor = prefs.edit()
				// Reads the key again on each toggle, so a preset change after the screen opened
				// is still picked up.
				val key = prefs.getString("preset_key", presetCustom1)!!
				editor.putBoolean("checkbox_equalizer_enable"+key, isChecked)
				editor.apply()

				val intent = Intent(this@MyEqualizerSetting, EqService::class.java).apply {
					setAction(eqActionName)
					putExtra("TAG", EqService.TAG)
				}
				// EqService is told to reapply settings after editor.apply(), so it reads the new
				// value once the in-memory preferences are updated.
				startEqService(this@MyEqualizerSetting, intent)
			}

			setPadding(10, 10, 0, 10)
		}

		val descriptionText = TextView(this).apply {
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			)
			text = this@MyEqualizerSetting.getString(R.string.equalizer_description_text)
			setTextAppearance(this@MyEqualizerSetting, android.R.style.TextAppearance_Medium)
			setPadding(0, 0, 0, 10)
		}
		val presetLabel = TextView(this).apply {
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			)
			gravity = Gravity.RIGHT
			// An "edit" value that matches none of the six constants leaves this label empty.
			if (edit == presetHeadset) {
				text = this@MyEqualizerSetting.getString(R.string.preset_headset_text)
			} else if (edit == presetSilent) {
				text = this@MyEqualizerSetting.getString(R.string.preset_silent_text)
			} else if (edit == presetManner) {
				text = this@MyEqualizerSetting.getString(R.string.preset_manner_text)
			} else if (edit == presetCustom1) {
				text = this@MyEqualizerSetting.getString(R.string.preset_custom1_text)
			} else if (edit == presetCustom2) {
				text = this@MyEqualizerSetting.getString(R.string.preset_custom2_text)
			} else if (edit == presetCustom3) {
				text = this@MyEqualizerSetting.getString(R.string.preset_custom3_text)
			}
			setTextAppearance(this@MyEqualizerSetting, android.R.style.TextAppearance_Medium)
		}

		topUi.apply {
			addView(equalizerSwitch)
			addView(descriptionText)
			addView(presetLabel)
		}

		//// 設定を読み込んでバンドごとのシークバーを生成する //////////////////////////////////////////////
		val params = EqualizerParams(this)
		// The number of bars equals the number of bands; if it is zero, only the three header
		// views are shown.
		val numberOfBands = params.bandCount

		for (i in 0 until numberOfBands) {
			val seekbar = BandSeekBarView(this).apply {
				layoutParams = LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				)
				// For example, with edit "headset" the third band gets the key
				// "<app_name>_headset_2", so every preset keeps its own set of band values.
				setPrefKey(getString(R.string.app_name) + "_" + edit + "_" + i)
				// Integer division by 1000 drops the fraction before the number is shown with the
				// "Hz" suffix.
				val cf = params.getBandFreq(i)/1000
				// The label, the maximum and minimum gain, and the saved starting value for this
				// preset and band.
				setup("$cf Hz", gainRange, -gainRange, params.getSavedValue(edit, i))
			}
			topUi.addView(seekbar)
		}

		setContentView(topUi)
	}

	override fun onResume() {
		super.onResume()

	}
}
