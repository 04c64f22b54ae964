package jp.Zenvidor.ExtraVolumeConfig

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

class VolumeState {
    private val tag = "ExtraVolumeConfig"
    var lastIndex: Int = 0
    var presetName: String? = ""
    var paused: Boolean = false
    var headsetConnected: Boolean = false
    var bluetoothConnected: Boolean = false
    var timerActive: Boolean = false
    var headsetEnabled: Boolean = false
    var serviceEnabled: Boolean = true
    lateinit var actions: ArrayList<String>
    var stepSize: Int = 0
    var volumeLeft: Int = 0
    var volumeRight: Int = 0
    var lowerVolumeMode: Boolean = false
    lateinit var profileName: String
    var ready: Boolean = true
    /**
     * The lateinit fields below must be assigned before use; reading one earlier throws
     * UninitializedPropertyAccessException, and the timer checks read preferences.
     */
    lateinit var audioManager: AudioManager
    lateinit var notificationManager: NotificationManager
    lateinit var notificationChannel: NotificationChannel
    lateinit var preferences: SharedPreferences
    var ringEnabled: Boolean = false
    var notifyEnabled: Boolean = false
    var mySessionIdList: ArrayList<Int>? = null
    var equalizers: HashMap<Int, Equalizer>? = null
    var loudnessEnhancers: HashMap<Int, LoudnessEnhancer>? = null
    var autoStart: Boolean = false
    var screenOn: Boolean = false
    var minBandLevel: Short = 0
    var maxBandLevel: Short = 0
    var overlayVisible: Boolean = false
    lateinit var wm: WindowManager
    lateinit var wmlp: WindowManager.LayoutParams
    lateinit var overlaylayout: LinearLayout
    var overlayView: View? = null
    var useCustomMax: Boolean = false
    var customMax: Int = 10
    var ringerMode: Int = AudioManager.RINGER_MODE_NORMAL
    var minVolume: Int = 0
    var maxIndex: Int = 0
    private var title: String = ""
    var volumeStep: Short = 10
    var mode: Int = 1
    var bandGroup: Int = 2
    var displayMode: Int = 1
    var isTemporaryPreset: Boolean = false
    var myCallVolume: Int = 0
    var checkboxMyCallVolume: Boolean = false

    /**
     * Returns customMax only while useCustomMax is set; otherwise the ceiling is fixed at 10,
     * whatever customMax holds.
     */
    val maxVolume: Int
        get() = if (useCustomMax) customMax else 10

    // True unless both bluetooth management and its connection timer are enabled
    private fun shouldSkipBluetooth(): Boolean {
        return !preferences.getBoolean("checkbox_bluetooth_management", false)
                || !preferences.getBoolean("checkbox_timer_management_bluetooth_connecting", false)
    }

    // True unless both headset management and its connection timer are enabled
    private fun shouldSkipHeadset(): Boolean {
        return !preferences.getBoolean("checkbox_headset_management", false)
                || !preferences.getBoolean("checkbox_timer_management_headset_connecting", false)
    }

    /**
     * Both management checkboxes in preferences must be on, and missing keys count as off, so with an empty
     * preferences file this is always false.
     */
    fun isBluetoothTimerRunning(): Boolean {
        return bluetoothConnected && timerActive && !shouldSkipBluetooth()
    }

    /**
     * Unlike the bluetooth check, this gates on headsetEnabled rather than timerActive, so the two
     * timers are driven by different flags.
     */
    fun isHeadsetTimerRunning(): Boolean {
        return headsetConnected && headsetEnabled && !shouldSkipHeadset()
    }
}
