package jp.Zenvidor.ExtraVolumeConfig

import android.content.Intent
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.preference.CheckBoxPreference
import android.view.ViewGroup
import android.widget.Switch
import jp.Zenvidor.ExtraVolumeConfig.equalizer.EQMethods
import jp.Zenvidor.customview.CheckableImageView
import jp.Zenvidor.customview.CheckableRadioImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Records every LoudnessEnhancer made, then makes it as usual. */
@Implements(LoudnessEnhancer::class)
class MadeLoudnessEnhancers : ShadowAudioEffect() {
    @RealObject
    lateinit var real: LoudnessEnhancer

    @Implementation
    fun __constructor__(audioSession: Int) {
        made.add(real)
        Shadow.invokeConstructor(LoudnessEnhancer::class.java, real, ClassParameter.from(Int::class.javaPrimitiveType, audioSession))
    }

    companion object {
        val made = ArrayList<LoudnessEnhancer>()
    }
}

@RunWith(RobolectricTestRunner::class)
class EqServiceTest {

    private fun state() = Host.service!!.get().state

    // Gives an equalizer the band level range -1500..1500 mB, as a device reports it.
    private fun setRange(eq: Equalizer) {
        eq.setParameter(Equalizer.PARAM_LEVEL_RANGE, AudioEffect.concatArrays(AudioEffect.shortToByteArray(-1500), AudioEffect.shortToByteArray(1500)))
    }

    @Test
    fun shortcutPresetSwitchRestoresVolumesAndRingerAndRemembersKeys() {
        Host.prefs.edit().putInt("preset_set01_3", 5).putInt("preset_set01_2", 4)
            .putInt("preset_ringermode_valueset01", AudioManager.RINGER_MODE_NORMAL).apply()
        Host.audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        Robolectric.buildActivity(ShortcutActivity::class.java, Intent().putExtra("PRESET_CHANGE", "set01")).create()
        Host.runServiceStarts()
        assertEquals(5, Host.audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(4, Host.audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, Host.audio.ringerMode)
        assertEquals("set01", Host.prefs.getString("preset_key", ""))
        assertEquals("set01", Host.prefs.getString("last_preset_key", ""))
        assertEquals(9, Host.prefs.getInt("preset_set00_3", 0))
        assertEquals("set01", state().presetName)
    }

    @Test
    @Config(shadows = [MadeLoudnessEnhancers::class])
    fun extraVolumeToggleSetsLoudnessGain() {
        MadeLoudnessEnhancers.made.clear()
        Host.prefs.edit().putInt("extra_volume", 15).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runServiceStarts()
        assertEquals(0f, state().loudnessEnhancers!![0]!!.targetGain, 0f)
        // session 0 holds the only enhancer made
        assertEquals(listOf(state().loudnessEnhancers!![0]), MadeLoudnessEnhancers.made)
        main.findViewById<CheckableImageView>(R.id.extra_toggle).performClick()
        Host.runServiceStarts()
        assertEquals(1000f, state().loudnessEnhancers!![0]!!.targetGain, 0f)
    }

    @Test
    fun resetEqualizerRebuildsEffectsAndExtraVolumeSetsBandLevels() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runServiceStarts()
        val settings = Robolectric.buildActivity(MyPreferenceActivity::class.java).setup().get()
        val oldEnhancer = state().loudnessEnhancers!![0]!!
        @Suppress("DEPRECATION")
        (settings.findPreference("checkbox_new_processing") as CheckBoxPreference).performClick(settings.preferenceScreen)
        Host.runServiceStarts()
        assertFalse(Host.prefs.getBoolean("checkbox_new_processing", true))
        assertTrue(state().loudnessEnhancers!!.isEmpty())
        assertFalse(state().loudnessEnhancers!!.containsValue(oldEnhancer))
        val eq = state().equalizers!![0]!!
        setRange(eq)
        assertFalse(eq.enabled)

        Host.prefs.edit().putInt("extra_volume", 15).putInt("ExtraVolumeConfig_set00_1", 24).apply()
        val editor = Robolectric.buildActivity(MyEqualizerSetting::class.java, Intent().putExtra("edit", "set00")).setup().get()
        ((editor.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as Switch).performClick()
        main.findViewById<CheckableImageView>(R.id.extra_toggle).performClick()
        Host.runServiceStarts()
        // the equalizer follows the extra-volume toggle, and then each preset's own flag
        assertTrue(eq.enabled)
        // new processing off: the equalizer carries the level 15, edge bands two steps more, band 1 +4 steps of 75
        assertEquals(1050.toShort(), eq.getBandLevel(0))
        assertEquals((750 + 300).toShort(), eq.getBandLevel(1))
        assertEquals(750.toShort(), eq.getBandLevel(2))
        assertEquals(1050.toShort(), eq.getBandLevel(4))
        main.findViewById<CheckableRadioImageView>(R.id.preset_set01).performClick()
        Host.runServiceStarts()
        assertFalse(eq.enabled)
        main.findViewById<CheckableRadioImageView>(R.id.preset_set00).performClick()
        Host.runServiceStarts()
        assertTrue(eq.enabled)
    }

    @Test
    fun playerSessionGetsItsEffect() {
        Host.prefs.edit().putInt("extra_volume", 12).putBoolean("checkbox_enable", true).apply()
        val controller = Robolectric.buildActivity(SetEqualizerActivity::class.java,
            Intent().putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 7))
        shadowOf(controller.get()).setCallingPackage("com.example.player")
        controller.create()
        Host.runServiceStarts()
        assertEquals(listOf(7), state().mySessionIdList)
        assertEquals(400f, state().loudnessEnhancers!![7]!!.targetGain, 0f)
    }

    @Test
    fun presetRules() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.runServiceStarts()
        val s = state()
        val eq = EQMethods()
        val am = Host.audio
        val sp = Host.prefs
        // manner and silent force their ringer mode and store a ring volume of 0
        eq.selectPreset(s, "manner", null)
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.ringerMode)
        eq.selectPreset(s, "silent", null)
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.ringerMode)
        eq.saveVolumePreset(am, s.notificationManager, sp, "silent", AudioManager.STREAM_RING, 5, false)
        assertEquals(0, sp.getInt("preset_silent_2", -1))
        assertEquals("none", sp.getString("last_preset_key", "none"))

        // the ring floor: normal mode raises a stored 0 to 1, and so does restoring with both management flags
        sp.edit().putInt("preset_set01_2", 0).apply()
        eq.saveRingerMode(am, s.notificationManager, sp, AudioManager.RINGER_MODE_NORMAL, "set01", false)
        assertEquals(1, sp.getInt("preset_set01_2", -1))
        sp.edit().putInt("preset_set02_2", 0).putInt("preset_ringermode_valueset02", AudioManager.RINGER_MODE_NORMAL)
            .putBoolean("checkbox_volume_management", true).putBoolean("checkbox_notification", true).apply()
        am.ringerMode = AudioManager.RINGER_MODE_NORMAL
        eq.selectPreset(s, "set02", null)
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_RING))

        // a locked preset saves nothing
        sp.edit().putBoolean("checkbox_lock_enableset01", true).apply()
        eq.saveVolumePreset(am, s.notificationManager, sp, "set01", AudioManager.STREAM_MUSIC, 3, false)
        assertEquals(-1, sp.getInt("preset_set01_3", -1))

        // a timer preset while the headset timer runs is only remembered
        s.headsetConnected = true
        s.headsetEnabled = true
        sp.edit().putBoolean("checkbox_headset_management", true).putBoolean("checkbox_timer_management_headset_connecting", true).apply()
        eq.selectPreset(s, "set01", "timer")
        assertEquals("set01", sp.getString("last_headset_preset_key", ""))
        assertEquals("set02", sp.getString("preset_key", ""))
    }

    @Test
    fun specialTuningDoublesGainAndInvertsFirstBand() {
        Host.prefs.edit().putBoolean("checkbox_special_tuning", true).apply()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.runServiceStarts()
        val s = state()
        val eq = EQMethods()
        eq.applyLevelToAll(s, 15)
        assertEquals(2000f, s.loudnessEnhancers!![0]!!.targetGain, 0f)

        Host.prefs.edit().putBoolean("checkbox_new_processing", false).apply()
        val equalizer = Equalizer(0, 3)
        setRange(equalizer)
        s.equalizers!![3] = equalizer
        eq.applyEqualizerLevel(s, 15, 3)
        assertEquals((-450).toShort(), equalizer.getBandLevel(0))
        assertEquals(1050.toShort(), equalizer.getBandLevel(4))
    }
}
