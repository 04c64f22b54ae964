package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import jp.Zenvidor.ExtraVolumeConfig.equalizer.EQMethods
import jp.Zenvidor.customview.CheckableImageView
import jp.Zenvidor.customview.CheckableRadioImageView

/**
 * The main window: a slider for each volume mode, the preset radios, the extra-volume toggle and
 * a menu to the other screens. It starts EqService when it is created.
 */
class MainActivity : Activity() {

    companion object {
        private const val prefsFileName = "PrefrencesFile"
        private const val menuEqualizer = 1
        private const val menuSettings = 2
        private const val menuSchedule = 3
    }

    private val eqController = EQMethods()
    private lateinit var prefs: SharedPreferences
    private lateinit var audioManager: AudioManager
    private val radios = mutableMapOf<String, CheckableRadioImageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        sendToService(null)

        val sliders = findViewById<LinearLayout>(R.id.sliders)
        val modes = intArrayOf(
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM, -1, -2
        )
        val names = intArrayOf(
            R.string.music_volume, R.string.ring_volume, R.string.notification_volume, R.string.alarm_volume,
            R.string.call_volume, R.string.system_volume, R.string.extra_volume, R.string.call_ring_volume
        )
        for (i in modes.indices) {
            val mode = modes[i]
            val label = TextView(this)
            val seekBar = SeekBar(this)
            seekBar.max = when (mode) {
                -1 -> 20
                -2 -> audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
                else -> audioManager.getStreamMaxVolume(mode)
            }
            val listener = SeekBarListener(mode, label, this)
            seekBar.setOnSeekBarChangeListener(listener)
            seekBar.progress = when (mode) {
                -1 -> prefs.getInt("extra_volume", 10)
                -2 -> prefs.getInt("my_call_ring_volume_value", audioManager.getStreamVolume(AudioManager.STREAM_RING))
                else -> audioManager.getStreamVolume(mode)
            }
            // The label shows the value when the window opens, even where setting progress changed nothing.
            listener.onProgressChanged(seekBar, seekBar.progress, false)
            sliders.addView(TextView(this).apply { setText(names[i]) })
            sliders.addView(label)
            sliders.addView(seekBar)
        }

        val current = getEqPresetKey()
        for (key in arrayOf("headset", "silent", "manner", "set00", "set01", "set02")) {
            val radio = findViewById<CheckableRadioImageView>(resources.getIdentifier("preset_$key", "id", packageName))
            radio.isChecked = key == current
            radio.setOnClickListener(object : CheckableRadioImageView.RadioClickListener {
                override fun onRadioClick(checkableButton: CheckableRadioImageView) {
                    for ((other, view) in radios) view.isChecked = other == key
                    sendToService(getString(R.string.app_package) + "_SET_PRESET") { putExtra("preset_key", key) }
                }
            })
            radios[key] = radio
        }

        val toggle = findViewById<CheckableImageView>(R.id.extra_toggle)
        toggle.isChecked = prefs.getBoolean("preset_$current", false)
        toggle.setOnCheckedChangeListener(object : CheckableImageView.OnCheckedChangeListener {
            override fun onCheckedChanged(view: CheckableImageView, isChecked: Boolean) {
                prefs.edit().putBoolean("preset_" + getEqPresetKey(), isChecked).putBoolean("checkbox_enable", isChecked).apply()
                sendToService(getString(R.string.app_package) + "_SET_EXTRAVOLUME")
            }
        })
    }

    private fun sendToService(action: String?, extras: Intent.() -> Unit = {}) {
        val intent = Intent(this, EqService::class.java)
        intent.action = action
        intent.putExtra("TAG", EqService.TAG)
        intent.extras()
        startForegroundService(intent)
    }

    fun onSeekBarProgress(mode: Int, progress: Int) {
        if (mode >= 0) {
            audioManager.setStreamVolume(mode, progress, 0)
        } else if (mode == -1) {
            prefs.edit().putInt("extra_volume", progress).apply()
            sendToService(getString(R.string.app_package) + "_SET_EXTRAVOLUME")
        }
    }

    fun getEqController(): EQMethods = eqController

    fun getEqAudioManager(): AudioManager = audioManager

    fun getEqNotificationManager(): NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun getEqPreferences(): SharedPreferences = prefs

    fun getEqPresetKey(): String = prefs.getString("preset_key", "set00")!!

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, menuEqualizer, 0, R.string.equalizer)
        menu.add(0, menuSettings, 0, R.string.settings)
        menu.add(0, menuSchedule, 0, R.string.schedule)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val intent = when (item.itemId) {
            menuEqualizer -> Intent(this, MyEqualizerSetting::class.java).putExtra("edit", getEqPresetKey())
            menuSettings -> Intent(this, MyPreferenceActivity::class.java)
            menuSchedule -> Intent(this, ScheduleActivity::class.java)
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(intent)
        return true
    }
}
