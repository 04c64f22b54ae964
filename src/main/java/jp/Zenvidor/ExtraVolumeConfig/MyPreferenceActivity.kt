/*
 * The settings screen, built from R.xml.preferences and stored in the shared "PrefrencesFile".
 * Most checkbox listeners react to a change by starting EqService with either the set or the reset
 * action so the service picks up the new value. Two listeners can refuse a change: the overlay box
 * until permission is granted, and the loudness box when a trial LoudnessEnhancer fails. A
 * separate screen entry opens the plugin app, or offers its store page if it cannot be launched.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.content.Context
import android.content.Intent
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceScreen
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

@Suppress("DEPRECATION")
class MyPreferenceActivity : PreferenceActivity() {

	private var setAction: String? = null
	private var resetAction: String? = null

	companion object {
		private const val requestCode = 1
		private const val prefsFileName = "PrefrencesFile"
		private const val processSwitchAction = "jp.Zenvidor.ExtraVolumeConfig_PROCESS_SWITCH"
	}
	val viewCache = mutableMapOf<Int, View>()


	// ラウドネスイコライザーの対応状況チェック
	private fun tryLoudnessEnhancer(): Boolean {
		// Creates, toggles and releases a LoudnessEnhancer as a test, returning true only if all
		// of this succeeds without throwing.
		try {
			// セッションIDとして0を指定すると出力ミックスに適用されるらしい
			// 使い終わったら　release()　する
			val le = LoudnessEnhancer(0)
			// ラウドネス追加
			le.setEnabled(true)
			// できたみたいなのでターゲットゲインはゼロにしておく
			le.setTargetGain(0);
			le.setEnabled(false);
			//　リソースを開放
			le.release();
			return true;
		} catch (e: NoClassDefFoundError) {
			Toast.makeText(getBaseContext(), getString(R.string.le_error), Toast.LENGTH_LONG).show()
			return false;
		} catch (e: Exception) {
			Toast.makeText(getBaseContext(), getString(R.string.le_error), Toast.LENGTH_LONG).show()
			return false;
		}
	}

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

		setAction = getString(R.string.app_package)+"_SET_EXTRAVOLUME"
		resetAction = getString(R.string.app_package)+"_RESET_EQUALIZER"

		// This must be set before the preferences are loaded so that the checkboxes read and write
		// the same file that MyEqualizerSetting opens by name.
		preferenceManager.sharedPreferencesName = prefsFileName // これ大事
		addPreferencesFromResource(R.xml.preferences)

		// [ オーバーレイ許可 ] ///////////////////////////////////
		val overlaycheckbox = preferenceScreen.findPreference("checkbox_overlay") as CheckBoxPreference
		overlaycheckbox.setOnPreferenceChangeListener { preference, newValue ->
			// The box can only become checked once overlay permission has been granted (at install
			// below Android 6.0); otherwise the change is refused.
			Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext())
		}
		overlaycheckbox.setOnPreferenceClickListener {

			// A tap only opens the dialog on API 23+ while the permission is missing; in every
			// case the click is reported as handled by returning true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
				// カスタムレイアウトのビューをインフレート
				val inflater = LayoutInflater.from(this)
				val ldrow = inflater.inflate(R.layout.my_dialog, null)

				val builder = android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)

				val tv: TextView = ldrow.findViewById(R.id.dialog_text)
				tv.text = this.getString(R.string.overlay_confirm_text)
				builder.setView(ldrow)
				builder.setTitle(this.getString(R.string.confirmation))
				builder.setIcon(R.drawable.icon)
				builder.setPositiveButton(this.getString(R.string.setting)) { dialog, which ->

					// オーバーレイ画面を許可するパーミッション要請ダイアログ設定画面へ遷移
					val intent = Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:jp.Zenvidor.ExtraVolumeConfig")
					)
					startActivity(intent)
				}
				builder.setNegativeButton(this.getString(R.string.cancel)) { dialog, which ->

				}

				//ダイアログを表示
				builder.show()
			}
			true
		}

		// [ 特別チューニング ] ///////////////////////////////////
		val specialcheckbox = preferenceScreen.findPreference("checkbox_special_tuning") as CheckBoxPreference
		// The special-tuning box uses the set action, while the global, auto-add and loudness
		// boxes below use the reset action.
		specialcheckbox.setOnPreferenceChangeListener { preference, newValue ->
			val intent = Intent(getApplicationContext(), EqService::class.java).apply {
				setAction(setAction)
				putExtra("TAG", EqService.TAG)
			}
			startEqService(this, intent)
			true
		}

		// [ グローバルイコライザー ] ///////////////////////
		val globalEqualizercheckbox = preferenceScreen.findPreference("checkbox_global_equalizer") as CheckBoxPreference
		globalEqualizercheckbox.setOnPreferenceChangeListener { preference, newValue ->
			val intent = Intent(getApplicationContext(), EqService::class.java).apply {
				setAction(resetAction)
				putExtra("TAG", EqService.TAG)
			}
			startEqService(this, intent)
			true
		}

		// [ イコライザーの自動追加 ] ///////////////////////
		val autoAddcheckbox = preferenceScreen.findPreference("checkbox_auto_add_equalizer") as CheckBoxPreference
		autoAddcheckbox.setOnPreferenceChangeListener { preference, newValue ->
			val intent = Intent(getApplicationContext(), EqService::class.java).apply {
				setAction(resetAction)
				putExtra("TAG", EqService.TAG)
			}
			startEqService(this, intent)
			true
		}

		// [ ラウドネスイコライザーの有効化 ] ///////////////////////////////////
		val newProcessingcheckbox = preferenceScreen.findPreference("checkbox_new_processing") as CheckBoxPreference
		// Below API 19 the loudness option is switched off and cannot be selected, matching the
		// API level that LoudnessEnhancer needs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			newProcessingcheckbox.isEnabled = false
			newProcessingcheckbox.setSelectable(false)
			newProcessingcheckbox.isChecked = false
		}
		newProcessingcheckbox.setOnPreferenceChangeListener { preference, newValue ->
			if ((newValue as Boolean == true) && (tryLoudnessEnhancer() == false)) {
				false
			} else {
				val intent = Intent(getApplicationContext(), EqService::class.java).apply {
					setAction(resetAction)
					putExtra("TAG", EqService.TAG)
				}
				startEqService(this, intent)
				true
			}
		}

		// [ プラグインアプリの起動 ] ///////////////////////////////////
		val preferenceScreen = findPreference("preferenceKey1") as PreferenceScreen
		// Launches the plugin's main activity by its explicit class name; if that throws, for
		// example because the plugin is not installed, the catch shows a store dialog instead.
		preferenceScreen.setOnPreferenceClickListener {
			try {
				val intent = Intent().apply {
					action = "android.intent.action.MAIN"
					removeCategory("android.intent.category.DEFAULT")
					setClassName("jp.Zenvidor.ExtraVolumePlugin", "jp.Zenvidor.ExtraVolumePlugin.MainActivity")
				}
				startActivity(intent)
			} catch (e: Exception) {
				// プラグインアプリが見つからない場合はプレイストア
				val builder = android.app.AlertDialog.Builder(
					this,
					android.R.style.Theme_DeviceDefault_Dialog_Alert
				)
				builder.setTitle(this.getString(R.string.no_ad))
				builder.setMessage(this.getString(R.string.nothing_no_ad_plugin_text))
				builder.setPositiveButton(this.getString(R.string.open)) { dialog, which ->

					// ストアのプラグインページを開く
					val uri: Uri = Uri.parse("market://details?id=" + this.getString(R.string.plugin_package_name))
					val intent = Intent(Intent.ACTION_VIEW, uri)
					startActivity(intent)
				}
				builder.setNegativeButton(this.getString(R.string.cancel)) { dialog, which -> }
				builder.setCancelable(true)

				//ダイアログを表示
				val dialog: android.app.AlertDialog = builder.create()
				dialog.show()
			}
			true
		}


	}
}
