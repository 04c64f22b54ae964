package jp.Zenvidor.ExtraVolumeConfig

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.IBinder

import jp.Zenvidor.ExtraVolumeConfig.equalizer.EQMethods

/**
 * The resident foreground service: owns one VolumeState and does all audio work through
 * EQMethods, driven by the intents that the other parts start it with.
 */
class EqService : Service() {

    companion object {
        const val TAG = "EqService"
        private const val prefsFileName = "PrefrencesFile"
        private const val notificationId = 1
    }

    private val eqMethods = EQMethods()
    internal lateinit var state: VolumeState

    override fun onCreate() {
        super.onCreate()
        state = VolumeState()
        state.preferences = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        state.audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        state.notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        state.notificationChannel = NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        state.notificationManager.createNotificationChannel(state.notificationChannel)
        state.equalizers = HashMap()
        state.loudnessEnhancers = HashMap()
        state.mySessionIdList = ArrayList()
        state.presetName = state.preferences.getString("preset_key", "set00")
        readExtraVolume()
        applyEffects()
    }

    private fun readExtraVolume() {
        state.customMax = state.preferences.getInt("extra_volume", 10)
        state.useCustomMax = state.preferences.getBoolean("checkbox_enable", false)
    }

    // Builds the effects and applies their levels as EQMethods' applyPreset does.
    private fun applyEffects() {
        if (state.useCustomMax) {
            eqMethods.reinitEffects(state)
        } else {
            eqMethods.initEffects(state)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every caller uses startForegroundService, so the service enters the foreground first.
        val notification = Notification.Builder(this, TAG)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(getString(R.string.app_name))
            .build()
        startForeground(notificationId, notification)

        val appPackage = getString(R.string.app_package)
        when (intent?.action) {
            appPackage + "_SET_PRESET" -> {
                eqMethods.selectPreset(state, intent.getStringExtra("preset_key"), intent.getStringExtra("trigger_by"))
            }
            appPackage + "_SET_EXTRAVOLUME" -> {
                readExtraVolume()
                applyEffects()
            }
            appPackage + "_RESET_EQUALIZER" -> {
                eqMethods.releaseEffects(state)
                applyEffects()
            }
            "EXTRAVOLUMECONFIG_SET_AUDIO_SESSION" -> {
                val sessionId = intent.getIntExtra("audio_session_id", 0)
                if (!state.mySessionIdList!!.contains(sessionId)) state.mySessionIdList!!.add(sessionId)
                // applyEffects gives each listed session its effect through addAudioSession.
                applyEffects()
            }
            "jp.Zenvidor.ExtraVolumeConfig_SET_TIMER" -> {
                // Every slot's alarm goes first, so only the slots that are still enabled are armed again.
                cancelAlarms()
                ResetReceiver().onReceive(this, intent)
            }
            "jp.Zenvidor.ExtraVolumeConfig_CANCEL_TIMER" -> cancelAlarms()
        }
        // An equalizer that already exists follows the extra-volume flag, as a new one does.
        state.equalizers!!.values.forEach { it.enabled = state.useCustomMax }
        return START_STICKY
    }

    // Cancels the alarm that ResetReceiver set for every slot below maxNum, and its PendingIntent,
    // so that the next arming makes a fresh one that carries its timerRun extra.
    private fun cancelAlarms() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (num in 0 until state.preferences.getInt("maxNum", 0)) {
            val timerIntent = Intent(this, TimerReceiver::class.java)
            timerIntent.type = "alarm$num"
            val pendingIntent = PendingIntent.getBroadcast(this, 0, timerIntent, PendingIntent.FLAG_IMMUTABLE)
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    override fun onDestroy() {
        eqMethods.releaseEffects(state)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
