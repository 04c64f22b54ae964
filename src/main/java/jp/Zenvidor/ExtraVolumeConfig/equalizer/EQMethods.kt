/*
 * Manages volume presets and audio effects for a service, reading and writing all state through a
 * VolumeState passed in by the caller. Selecting a preset first saves the outgoing preset's stream
 * volumes and ringer mode into SharedPreferences under "preset_<name>_<stream>" keys. It then
 * restores the incoming preset's stored volumes and ringer mode and rebuilds the effects. Effects
 * are kept per audio session in two VolumeState maps, equalizers and loudnessEnhancers:
 * addAudioSession fills them, applyLevelToAll and applyEqualizerLevel push a level into them, and
 * releaseEffects empties them. The "checkbox_new_processing" preference decides which effect kind
 * is created and which one carries the requested level, while timer start and cancel are sent to
 * EqService as intents.
 */
package jp.Zenvidor.ExtraVolumeConfig.equalizer

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build

import com.google.android.gms.tasks.RuntimeExecutionException

import jp.Zenvidor.ExtraVolumeConfig.DebugLog
import jp.Zenvidor.ExtraVolumeConfig.EqService
import jp.Zenvidor.ExtraVolumeConfig.R
import jp.Zenvidor.ExtraVolumeConfig.VolumeState

class EQMethods {
    companion object {
        private val TAG = EQMethods::class.java.simpleName
    }

    /**
     * Switches the service to a stored preset: it records the choice, restores volumes and ringer
     * mode, then builds effects for session 0 and every known session.
     */
    private fun applyPreset(
        eqServiceModel: VolumeState,
        presetName: String
    ) {
        eqServiceModel.isTemporaryPreset = false
        // Read again inside restorePresetVolumes, but it is needed here already because the effect
        // rebuild at the end of this method depends on it.
        eqServiceModel.useCustomMax = eqServiceModel.preferences.getBoolean("preset_$presetName", false)
        eqServiceModel.preferences
            .edit().putString("preset_key", presetName).apply()
        eqServiceModel.presetName = presetName
        // Must run before applyRingerMode: it may move a silent device to vibrate and uses the
        // ringer mode as it is at that point to choose the ring volume.
        restorePresetVolumes(eqServiceModel, presetName)
        applyRingerMode(eqServiceModel, presetName)

        // Apply Extra Volume
        if (eqServiceModel.useCustomMax) {
            // reinitEffects applies VolumeState.maxVolume to every session, while initEffects
            // always applies the neutral level 10.
            reinitEffects(eqServiceModel)
        } else {
            initEffects(eqServiceModel)
        }
    }

    /**
     * Copies a preset's saved values into VolumeState and the global preferences, then sets each
     * stream volume. Every volume key falls back to the stream's current volume, so a preset that
     * never stored a stream leaves it unchanged.
     */
    private fun restorePresetVolumes(
        eqServiceModel: VolumeState,
        presetName: String
    ) {
        // Index -1 stores the custom maximum (default 10) and index -2 the "my call" ring volume.
        // These match the -0x1 and -0x2 cases written by saveVolumePreset.
        eqServiceModel.customMax = eqServiceModel.preferences.getInt("preset_" + presetName + "_" + -1, 10)
        eqServiceModel.useCustomMax = eqServiceModel.preferences.getBoolean("preset_$presetName", false)
        eqServiceModel.myCallVolume =
            eqServiceModel.preferences.getInt("preset_" + presetName + "_" + -2, eqServiceModel.audioManager.getStreamVolume(AudioManager.STREAM_RING))
        eqServiceModel.checkboxMyCallVolume =
            eqServiceModel.preferences.getBoolean("preset_" + presetName + "_" + -2 + "_enable", false)
        DebugLog.logVerbose("ExtraEnable", "ExtraEnable : " + eqServiceModel + ".extraVolumeEnable")

        // Mirrors the preset values into the global keys, so that other readers of "extra_volume"
        // and "checkbox_enable" see the active preset.
        val editor: SharedPreferences.Editor = eqServiceModel.preferences.edit()
        editor.putInt("extra_volume", eqServiceModel.customMax)
        editor.putBoolean("checkbox_enable", eqServiceModel.useCustomMax)
        editor.putInt("my_call_ring_volume_value", eqServiceModel.myCallVolume)
        editor.putBoolean("my_call_ring_volume_enable", eqServiceModel.checkboxMyCallVolume)
        editor.apply()

        // Defaults to the current ringer mode, so a preset with no stored mode leaves the silent
        // check below with nothing to change.
        val defaultRingerMode = eqServiceModel.preferences.getInt("preset_ringermode_value$presetName", eqServiceModel.audioManager.getRingerMode())

        // On API 28 and later, leaving silent for a non-silent preset first sets the priority
        // interruption filter and switches to vibrate. The 100 ms sleep gives the mode change time
        // to take effect before stream volumes are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && eqServiceModel.audioManager.getRingerMode() === AudioManager.RINGER_MODE_SILENT) {
            if (defaultRingerMode != AudioManager.RINGER_MODE_SILENT) {
                eqServiceModel.notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                eqServiceModel.audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE)
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        setPresetStreamVolume(
            eqServiceModel,
            presetName,
            AudioManager.STREAM_VOICE_CALL,
            eqServiceModel.preferences.getInt("preset_" + presetName + "_" + AudioManager.STREAM_VOICE_CALL, eqServiceModel.audioManager.getStreamVolume(
                AudioManager.STREAM_VOICE_CALL))
        )

        // Reads the ringer mode again, so a device just moved to vibrate above takes this branch
        // and gets the preset's stored ring volume unchanged.
        if (eqServiceModel.audioManager.getRingerMode() === AudioManager.RINGER_MODE_SILENT
            || eqServiceModel.audioManager.getRingerMode() === AudioManager.RINGER_MODE_VIBRATE
        ) {
            setPresetStreamVolume(
                eqServiceModel,
                presetName,
                AudioManager.STREAM_RING,
                eqServiceModel.preferences.getInt("preset_" + presetName + "_" + AudioManager.STREAM_RING, eqServiceModel.audioManager.getStreamVolume(AudioManager.STREAM_RING))
            )
        } else {
            // When volume management and the notification option are both on and the preset's
            // stored ring volume is 0, ring is set to 1 instead. A ring volume of 0 in normal
            // ringer mode would otherwise leave the ringer effectively silent.
            if (eqServiceModel.preferences.getBoolean("checkbox_volume_management", false) && eqServiceModel.preferences.getBoolean("checkbox_notification", false) && eqServiceModel.preferences.getInt(
                    "preset_" + presetName + "_" + AudioManager.STREAM_RING, eqServiceModel.audioManager.getStreamVolume(
                        AudioManager.STREAM_RING
                    )
                ) == 0
            ) {
                setPresetStreamVolume(eqServiceModel, presetName, AudioManager.STREAM_RING, 1)
            } else{
                setPresetStreamVolume(
                    eqServiceModel,
                    presetName,
                    AudioManager.STREAM_RING,
                    eqServiceModel.preferences.getInt("preset_" + presetName + "_" + AudioManager.STREAM_RING, eqServiceModel.audioManager.getStreamVolume(AudioManager.STREAM_RING))
                )
            }
        }

        setPresetStreamVolume(
            eqServiceModel,
            presetName,
            AudioManager.STREAM_MUSIC,
            eqServiceModel.preferences.getInt(
                "preset_" + presetName + "_" + AudioManager.STREAM_MUSIC,
                eqServiceModel.audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC
                )
            )
        )
        setPresetStreamVolume(
            eqServiceModel,
            presetName,
            AudioManager.STREAM_ALARM,
            eqServiceModel.preferences.getInt(
                "preset_" + presetName + "_" + AudioManager.STREAM_ALARM,
                eqServiceModel.audioManager.getStreamVolume(
                    AudioManager.STREAM_ALARM
                )
            )
        )

        // The level applied here goes to effects that already exist; applyPreset then rebuilds
        // sessions and applies its own level again.
        if (eqServiceModel.useCustomMax) {
            applyLevelToAll(eqServiceModel, eqServiceModel.customMax)
        } else {
            applyLevelToAll(eqServiceModel, 10)
        }
    }

    /**
     * Uses flags 0, so no volume UI or sound is shown when a volume changes.
     */
    private fun setPresetStreamVolume(eqServiceModel: VolumeState, presetName: String, streamType: Int, volume: Int) {
        eqServiceModel.audioManager.setStreamVolume(streamType, volume, 0)
    }

    /**
     * The fixed names "manner" and "silent" map to vibrate and silent. Any other preset uses its
     * stored mode, or the current mode if none is stored.
     */
    fun applyRingerMode(eqServiceModel: VolumeState, presetType: String) {
        eqServiceModel.ringerMode = if ("manner" == presetType) {
            AudioManager.RINGER_MODE_VIBRATE
        } else {
            if ("silent" == presetType) {
                AudioManager.RINGER_MODE_SILENT
            } else {
                eqServiceModel.preferences.getInt(
                    "preset_ringermode_value$presetType",
                    eqServiceModel.audioManager.getRingerMode()
                )
            }
        }
        eqServiceModel.audioManager.setRingerMode(eqServiceModel.ringerMode)
    }

    /**
     * Saves six streams (voice call, ring, notification, music, alarm, system) and the ringer mode
     * under the given preset. ignore is passed as false, so only a locked preset is skipped.
     */
    private fun saveCurrentVolumes(
        previousPreset: String,
        preferences: SharedPreferences,
        audioManager: AudioManager,
        notificationManager: NotificationManager
    ) {
        saveVolumePreset(audioManager, notificationManager, preferences, previousPreset, AudioManager.STREAM_VOICE_CALL, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), false)
        saveVolumePreset(audioManager, notificationManager, preferences, previousPreset, AudioManager.STREAM_RING, audioManager.getStreamVolume(AudioManager.STREAM_RING), false)
        saveVolumePreset(audioManager, notificationManager, preferences, previousPreset, AudioManager.STREAM_NOTIFICATION, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), false)
        saveVolumePreset(audioManager, notificationManager, preferences, previousPreset, AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), false)
        saveVolumePreset(audioManager, notificationManager, preferences, previousPreset, AudioManager.STREAM_ALARM, audioManager.getStreamVolume(AudioManager.STREAM_ALARM), false)
        saveVolumePreset(audioManager, notificationManager, preferences, previousPreset, AudioManager.STREAM_SYSTEM, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), false)
        saveRingerModeValue(preferences, previousPreset, audioManager.getRingerMode())
    }

    /**
     * Sets this session's equalizer bands and loudness gain for a level on a 0..20 scale, where 10
     * is neutral. With new processing on, the equalizer gets a flat 10 and the enhancer carries
     * maxVolume; with it off, the roles swap.
     */
    fun applyEqualizerLevel(eqServiceModel: VolumeState, maxVolume: Int, audioSessionId: Int) {

        // Only the equalizer part depends on serviceEnabled; the loudness enhancer below is set
        // even when the service is disabled.
        if (eqServiceModel.serviceEnabled) {
            if (eqServiceModel.equalizers!!.containsKey(audioSessionId)) {
                var mainVolume = if ((eqServiceModel.preferences.getBoolean("checkbox_new_processing", true))) {
                    10
                } else {
                    maxVolume
                }
                try {
                    // If reading the range fails, the min and max left in VolumeState from an
                    // earlier session are used.
                    try {
                        eqServiceModel.maxBandLevel = eqServiceModel.equalizers!![audioSessionId]!!.bandLevelRange[1]
                        eqServiceModel.minBandLevel = eqServiceModel.equalizers!![audioSessionId]!!.bandLevelRange[0]
                    } catch (e: RuntimeException) {
                        DebugLog.logError("setEqualizerLevel", e.toString())
                    }

                    val numberOfBands = eqServiceModel.equalizers!![audioSessionId]!!.numberOfBands
                    for (i in 0 until numberOfBands) {
                        try {
                            // Calculate the level for each band according to the range minimum and maximum allowed by this equalizer engine
                            var ret: Short
                            // Edge bands get two extra steps of the range. Example with range
                            // -1500..1500 and mainVolume 10: middle bands get -1500+3000*10/20 =
                            // 0, edge bands -1500+3000*12/20 = 300. With "checkbox_special_tuning"
                            // and mainVolume 15, band 0 gets -1500+3000*7/20 = -450, so that band
                            // drops as the volume rises.
                            ret = if (i == 0 || i == numberOfBands - 1) {
                                if ((
                                     i == 0 && eqServiceModel.preferences.getBoolean(
                                        "checkbox_special_tuning",
                                        false
                                    ))) {
                                    (eqServiceModel.minBandLevel + (eqServiceModel.maxBandLevel - eqServiceModel.minBandLevel) * (20 - (mainVolume) + 2) / 20).toShort()
                                } else {
                                    (eqServiceModel.minBandLevel + (eqServiceModel.maxBandLevel - eqServiceModel.minBandLevel) * ((mainVolume) + 2) / 20).toShort()
                                }
                            } else {
                                (eqServiceModel.minBandLevel + (eqServiceModel.maxBandLevel - eqServiceModel.minBandLevel) * ((mainVolume)) / 20).toShort()
                            }

                            // Adds a per-band user offset when the preset's equalizer is enabled.
                            // The stored value (default 20) is centred on 20, and each step is
                            // range/40 in integer division. Example: range 3000 with a stored
                            // value of 24 adds 4*75 = 300. presetName must not be null here.
                            ret = (ret + (if (eqServiceModel.preferences.getBoolean(
                                    "checkbox_equalizer_enable" + eqServiceModel.presetName!!,
                                    false
                                ))
                                (eqServiceModel.preferences.getInt(
                                    ("ExtraVolumeConfig_" + eqServiceModel.presetName + "_" + i),
                                    20
                                ) - 20) else 0) *
                                    ((eqServiceModel.maxBandLevel - eqServiceModel.minBandLevel) / 40)
                                    ).toShort()

                            // Adjust the final result so that it sits between the allowed level range of this particular band, inclusive
                            if (ret > eqServiceModel.maxBandLevel) {
                                ret = eqServiceModel.maxBandLevel
                            } else if (ret < eqServiceModel.minBandLevel) {
                                ret = eqServiceModel.minBandLevel
                            }

                            // Log it
                            DebugLog.logVerbose(
                                "setEqualizerLevel",
                                "Ex($i):" + ret.toInt()
                            )

                            // Set this for just this band
                            eqServiceModel.equalizers!![audioSessionId]!!.setBandLevel(i.toShort(), ret)
                        } catch (e: UnsupportedOperationException) {
                            // log it
                            DebugLog.logVerbose("setEqualizerLevel", "FAILED band:$i")
                        }
                    }
                } catch (e: RuntimeExecutionException) {
                    DebugLog.logError(
                        "RuntimeExecutionException IndexOutOfBoundsException",
                        "RuntimeExecutionException IndexOutOfBoundsException"
                    )
                } catch (e: IndexOutOfBoundsException) {
                    DebugLog.logError(
                        "RuntimeExecutionException IndexOutOfBoundsException",
                        "RuntimeExecutionException IndexOutOfBoundsException"
                    )
                }
            }
        }

        // LoudnessEnhancer exists only from API 19, so older devices skip this part.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (eqServiceModel.loudnessEnhancers!!.containsKey(audioSessionId)) {
                var mainVolume = if ((eqServiceModel.preferences.getBoolean("checkbox_new_processing", true))) {
                    maxVolume
                } else {
                    10
                }
                setLoudnessGain(eqServiceModel, eqServiceModel.loudnessEnhancers!![audioSessionId], mainVolume)
            }
        }
    }

    /**
     * Converts a 0..20 level into a LoudnessEnhancer target gain, which is in millibels, at 200
     * per step from the neutral 10. Example: 15 gives 1000 mB, or 2000 with special tuning on; 10
     * gives 0; levels below 10 give a negative gain.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun setLoudnessGain(eqServiceModel: VolumeState, le: LoudnessEnhancer?, volume: Int) {
        val GAIN_PER_VOLUME = 200
        val GAIN_DEFAULT: Int = (volume - 10) * GAIN_PER_VOLUME
        var mainVolume: Int
        try {
            mainVolume = GAIN_DEFAULT
            if (eqServiceModel.preferences.getBoolean("checkbox_special_tuning", false)) {
                mainVolume = GAIN_DEFAULT * 2
            }
            // Enables the effect before setting the gain, so a session whose enhancer was created
            // disabled still applies it.
            le!!.enabled = true
            le.setTargetGain(mainVolume)
            DebugLog.logVerbose(
                Throwable().getStackTrace()[0].getMethodName(),
                "hasControl : " + le.hasControl() + "   LE SUCCESS value:" + mainVolume,
            )
            DebugLog.logVerbose(
                Throwable().getStackTrace()[0].getMethodName(),
                "audioSessionID : " + le + "   LE SUCCESS value:" + mainVolume
            )
        } catch (e: NoClassDefFoundError) {
            DebugLog.logVerbose(
                Throwable().getStackTrace()[0].getMethodName(),
                "audioSessionID : " + le!! + "   LE FAILED gain:" + volume
            )
        } catch (e: Exception) {
            DebugLog.logVerbose(
                Throwable().getStackTrace()[0].getMethodName(),
                "audioSessionID : " + le!! + "   LE FAILED gain:" + volume
            )
        }
    }

    /**
     * From API 26, starting a background service must go through startForegroundService.
     */
    fun startService(context: Context, serviceIntent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else context.startService(serviceIntent)
    }

    /**
     * Asks EqService to set up its timer, but only when "checkbox_schedule_enable" is on;
     * otherwise nothing is sent.
     */
    fun setTimer(context: Context, sp: SharedPreferences) {
        if (!sp.getBoolean("checkbox_schedule_enable", false)) {
            return
        } else {
            val intent = Intent(context, EqService::class.java)
            intent.action = "jp.Zenvidor.ExtraVolumeConfig_SET_TIMER"
            // Limits delivery to this app's package.
            intent.setPackage(context.getString(R.string.package_name))
            intent.putExtra("TAG", EqService.TAG)
            startService(context, intent)
        }
    }

    /**
     * Saves the outgoing preset, then either applies presetKey or, for a timer trigger during a
     * headset or Bluetooth timer, only records it as that timer's pending preset. presetName must
     * be non-null before the call.
     */
    fun selectPreset(eqServiceModel: VolumeState, presetKey: String?, intent: String?) {

        val previousPreset = eqServiceModel.presetName!!

        // Save current preset values
        saveCurrentVolumes(previousPreset, eqServiceModel.preferences, eqServiceModel.audioManager, eqServiceModel.notificationManager)

        // Apply new preset
        if("timer" == intent) {
            if(eqServiceModel.isHeadsetTimerRunning()){
                eqServiceModel.preferences.edit()
                                          .putString(
                                              "last_headset_preset_key",
                                              presetKey
                                          )
                                          .apply()
            } else if ( eqServiceModel.isBluetoothTimerRunning() ) {
                eqServiceModel.preferences.edit()
                    .putString(
                        "last_bluetooth_preset_key",
                        presetKey
                    )
                    .apply()
            }else{
                applyPreset(eqServiceModel, presetKey!!)
            }
        }else{
            applyPreset(eqServiceModel, presetKey!!)
        }

        // Updated even when a timer only deferred the preset, so "last_preset_key" can name a
        // preset not yet applied.
        if ("silent" != presetKey && "manner" != presetKey) { // save last preset. not manner and silent.
            eqServiceModel.preferences.edit().putString("last_preset_key", presetKey).apply()
        }

    }

    /**
     * Builds effects for the global session 0 and then each session in mySessionIdList, and
     * applies the stored maxVolume. addAudioSession skips sessions that already have an effect, so
     * repeated calls do not create duplicates.
     */
    @Synchronized
    fun reinitEffects(eqServiceModel: VolumeState) {
        addAudioSession(eqServiceModel, 0)
        val size = eqServiceModel.mySessionIdList!!.size
        for (n in 0 until size) addAudioSession(eqServiceModel, eqServiceModel.mySessionIdList!![n])

        applyLevelToAll(eqServiceModel, eqServiceModel.maxVolume);
        DebugLog.logVerbose(Throwable().getStackTrace()[0].getMethodName(), "init")
    }

    /**
     * Falls back to "set00" when no headset preset has been recorded.
     */
    fun getLastHeadsetPreset(eqServiceModel: VolumeState) : String? {
        return eqServiceModel.preferences.getString(
            "last_headset_preset_key",
            "set00"
        )
    }

    /**
     * All three must hold: headset connected, screen off and headset management enabled.
     */
    fun isHeadsetManagementActive(eqServiceModel: VolumeState) : Boolean {
        return eqServiceModel.headsetConnected
                && !eqServiceModel.screenOn
                && eqServiceModel.preferences.getBoolean("checkbox_headset_management", false)
    }

    fun shouldShowNotification(eqServiceModel: VolumeState) : Boolean {
        return eqServiceModel.useCustomMax
                || eqServiceModel.preferences.getBoolean("checkbox_notification", false)
    }

    /**
     * Enhancers are disabled and released before being removed from the map, so each underlying
     * effect is freed before its reference is dropped.
     */
    fun releaseEffects(eqServiceModel: VolumeState) {
        // Iterate over a copy of the keys, since entries are removed inside the loop
        for (audioSessionID in eqServiceModel.loudnessEnhancers!!.keys.toList()) {
            eqServiceModel.loudnessEnhancers!![audioSessionID]!!.enabled = false
            eqServiceModel.loudnessEnhancers!![audioSessionID]!!.release()
            eqServiceModel.loudnessEnhancers!!.remove(audioSessionID)
        }
        for (audioSessionID in eqServiceModel.equalizers!!.keys.toList()) {
            eqServiceModel.equalizers!![audioSessionID]!!.enabled = false
            eqServiceModel.equalizers!![audioSessionID]!!.release()
            eqServiceModel.equalizers!!.remove(audioSessionID)
        }
    }

    /**
     * Stores the ringer mode for a preset and keeps its ring volume consistent: vibrate or silent
     * saves 0. Normal mode raises a stored 0, or a missing value, to 1. A locked preset is left
     * untouched.
     */
    fun saveRingerMode(
        am: AudioManager,
        nm: NotificationManager,
        sp: SharedPreferences,
        ringerMode: Int,
        presetName: String?,
        ignore: Boolean
    ) {
        if (sp.getBoolean("checkbox_lock_enable" + presetName!!, false)) {
            return
        }

        val editor = sp.edit()

        editor.putInt("preset_ringermode_value$presetName", ringerMode)

        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_SILENT) {
            // saveVolumePreset commits through its own editor; the editor here only carries the
            // ringer mode value.
            saveVolumePreset(am, nm, sp, presetName, AudioManager.STREAM_RING, 0, ignore)
        } else {
            if (sp.getInt("preset_" + presetName + "_" + AudioManager.STREAM_RING, 0) == 0) {
                saveVolumePreset(am, nm, sp, presetName, AudioManager.STREAM_RING, 1, ignore)
            }
        }
        editor.apply()
    }

    /**
     * Save a stream volume to the preset, unless ignored or the preset is locked.
     */
    fun saveVolumePreset(
        am: AudioManager,
        nm: NotificationManager,
        sp: SharedPreferences,
        presetName: String?,
        type: Int,
        value: Int,
        ignore: Boolean
    ) {
        // ignore and the lock both return before anything is put, so nothing is written in those
        // cases.
        val editor = sp.edit()

        if (ignore) { return }

        if (sp.getBoolean("checkbox_lock_enable" + presetName!!, false)) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            am.getRingerMode()
        }

        // Silent and manner presets always store a ring volume of 0
        if (type == AudioManager.STREAM_RING && ("silent" == presetName || "manner" == presetName)) {
            editor.putInt("preset_" + presetName + "_" + type, 0)
        } else {
            editor.putInt("preset_" + presetName + "_" + type, value)
        }
        // The pseudo stream types -1 and -2 are also copied to the global keys that
        // restorePresetVolumes fills, keeping both keys in step.
        if (-0x1 == type) {
            editor.putInt("extra_volume", value)
        } else if (-0x2 == type) {
            editor.putInt("my_call_ring_volume_value", value)
        }
        editor.apply()
    }

    /**
     * Save pref RingerMode
     */
    fun saveRingerModeValue(sp: SharedPreferences, preset_key: String, value: Int) {
        val editor = sp.edit()
        if (!sp.getBoolean("checkbox_lock_enable" + preset_key, false)) {
            editor.putInt("preset_ringermode_value" + preset_key, value)
        }
        editor.apply()
    }

    /**
     * Create a LoudnessEnhancer or an Equalizer for the given audio session if it has none yet.
     */
    fun addAudioSession(eqServiceModel: VolumeState, audioSessionID: Int): Boolean {
        var isNotLE = true
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && eqServiceModel.preferences.getBoolean("checkbox_new_processing", true)) {

            isNotLE = !eqServiceModel.loudnessEnhancers!!.containsKey(audioSessionID)
            if (isNotLE) {
                try {
                    // Session 0 is the global output mix; it gets an enhancer only in lower volume
                    // mode or with the global equalizer setting on. The next block makes one only
                    // for a session that still has none.
                    if (audioSessionID == 0
                        && (eqServiceModel.lowerVolumeMode
                                || (eqServiceModel.preferences.getBoolean(
                            "checkbox_global_equalizer",
                            true
                        )))) {
                        val le: LoudnessEnhancer = LoudnessEnhancer(audioSessionID)
                        le.enabled = true
                        eqServiceModel.loudnessEnhancers!![audioSessionID] = le
                    }
                    // Also covers session 0 when the global setting is off but
                    // "checkbox_auto_add_equalizer" is on. Any session can get an enhancer here if
                    // lower volume mode or auto-add is on.
                    if (!eqServiceModel.loudnessEnhancers!!.containsKey(audioSessionID)
                        && (eqServiceModel.lowerVolumeMode
                        || eqServiceModel.preferences.getBoolean(
                            "checkbox_auto_add_equalizer",
                            true
                        ))) {
                        val le: LoudnessEnhancer = LoudnessEnhancer(audioSessionID)
                        le.enabled = true
                        eqServiceModel.loudnessEnhancers!![audioSessionID] = le
                    }
                    DebugLog.logVerbose(
                        Throwable().getStackTrace()[0].getMethodName(),
                        "LE Add SUCCESS sessionId:" + audioSessionID,
                    )
                } catch (e: Exception) {
                    DebugLog.logVerbose(
                        Throwable().getStackTrace()[0].getMethodName(),
                        "LE Add FAILED sessionId:" + audioSessionID
                    )
                    return false
                }
            }
        }

        var isNotEQ = false
        if(eqServiceModel.preferences.getBoolean("checkbox_new_processing", true)){
            isNotEQ = true
        } else {

            // A session that already has an equalizer is skipped, so its existing effect and
            // listeners stay in place.
            if (!eqServiceModel.equalizers!!.containsKey(audioSessionID)) {
                isNotEQ = true
                try {
                    if (audioSessionID == 0) {
                        if (eqServiceModel.lowerVolumeMode
                            || (eqServiceModel.preferences.getBoolean(
                                "checkbox_global_equalizer",
                                true
                            ))
                        ) {
                            val e = Equalizer(Int.MAX_VALUE, audioSessionID)
                            e.setControlStatusListener { effect, controlGranted ->
                                DebugLog.logVerbose(
                                    "SAVE_CHECKBOX_GLOBAL_EQUALIZER",
                                    "onControlStatusChange tempEq session id : " + effect.id + " controlGranted : " + controlGranted,
                                )
                            }
                            e.setEnableStatusListener { effect, enabled ->
                                DebugLog.logVerbose(
                                    "SAVE_CHECKBOX_GLOBAL_EQUALIZER",
                                    "onEnableStatusChange tempEq session id : " + effect.id + " enabled : " + enabled,
                                )
                            }
                            eqServiceModel.equalizers!![audioSessionID] = e
                            eqServiceModel.equalizers!![audioSessionID]!!.setEnabled(
                                eqServiceModel.useCustomMax
                            )
                        }
                    } else {
                        // A non-zero session gets its own equalizer only when lower volume mode
                        // and the global equalizer are both off and auto-add is on. When the
                        // global session 0 equalizer is active, other sessions get none.
                        if ((!eqServiceModel.lowerVolumeMode
                                && (!eqServiceModel.preferences.getBoolean(
                                    "checkbox_global_equalizer",
                                    true
                                ))
                                    && eqServiceModel.preferences.getBoolean(
                                "checkbox_auto_add_equalizer",
                                true
                            ))) {
                            val e = Equalizer(Int.MAX_VALUE, audioSessionID)
                            e.setControlStatusListener { effect, controlGranted ->
                                DebugLog.logVerbose(
                                    "SAVE_CHECKBOX_GLOBAL_EQUALIZER",
                                    "onControlStatusChange tempEq session id : " + effect.id + " controlGranted : " + controlGranted,
                                )
                            }
                            e.setEnableStatusListener { effect, enabled ->
                                DebugLog.logVerbose(
                                    "SAVE_CHECKBOX_GLOBAL_EQUALIZER",
                                    "onEnableStatusChange tempEq session id : " + effect.id + " enabled : " + enabled,
                                )
                            }
                            eqServiceModel.equalizers!![audioSessionID] = e
                            eqServiceModel.equalizers!![audioSessionID]!!.setEnabled(
                                eqServiceModel.useCustomMax
                            )
                        }
                    }
                    DebugLog.logVerbose(
                        Throwable().getStackTrace()[0].getMethodName(),
                        "Eq Add SUCCESS sessionId:" + audioSessionID,
                    )
                } catch (e: Exception) {
                    DebugLog.logVerbose(
                        Throwable().getStackTrace()[0].getMethodName(),
                        "Eq Add FAILED sessionId:" + audioSessionID,
                    )
                    return false
                }
            }
        }

        return if (isNotLE || isNotEQ) true else false
    }

    /**
     * Always sends the cancel action to EqService, without checking "checkbox_schedule_enable".
     */
    fun cancelTimer(context: Context) {
        val intent = Intent(context, EqService::class.java)
        intent.action = "jp.Zenvidor.ExtraVolumeConfig_CANCEL_TIMER"
        intent.setPackage(context.getString(R.string.package_name))
        intent.putExtra("TAG", EqService.TAG)
        startService(context, intent)
    }
    /**
     * Same setup as reinitEffects, but applies the neutral level 10, leaving the enhancer gain at
     * 0 and the middle equalizer bands centred in their range.
     */
    @Synchronized
    fun initEffects(eqServiceModel: VolumeState) {
        addAudioSession(eqServiceModel, 0)
        val size = eqServiceModel.mySessionIdList!!.size
        for (n in 0 until size) addAudioSession(eqServiceModel, eqServiceModel.mySessionIdList!![n])

        applyLevelToAll(eqServiceModel, 10)
        DebugLog.logVerbose(Throwable().stackTrace[0].methodName, "init")
    }
    /**
     * Each call sets both effects of that session, so a session present in both maps is handled by
     * both loops with the same level.
     */
    fun applyLevelToAll(eqServiceModel: VolumeState, volumeLevel: Int) {
        for (audioSessionID in eqServiceModel.equalizers!!.keys) {
            applyEqualizerLevel(eqServiceModel, volumeLevel, audioSessionID)
        }
        for (audioSessionID in eqServiceModel.loudnessEnhancers!!.keys) {
            applyEqualizerLevel(eqServiceModel, volumeLevel, audioSessionID)
        }
    }
}
