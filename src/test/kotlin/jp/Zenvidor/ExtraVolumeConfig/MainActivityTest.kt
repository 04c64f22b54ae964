/*
 * Opens MainActivity fresh in each test under Robolectric, drives its slider rows, preset radios,
 * extra toggle and menu through listeners and clicks, and reads the effects back from Host's
 * preferences, the AudioManager stream volumes and the started services and activities. The
 * helpers find views by child position in the sliders layout or by a resource name built at run
 * time, so they follow the layout's order.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.media.AudioManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs create, start and resume, so views, listeners and the first service start exist
     * before a test looks.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Slider rows are name, value label and SeekBar, in the order music, ring, notification, alarm, call, system, -1, -2.
    private fun label(main: MainActivity, row: Int) = (main.findViewById<LinearLayout>(R.id.sliders).getChildAt(row * 3 + 1) as TextView).text.toString()
    /**
     * Three children per row put row r's SeekBar at child r*3+2; row 7 is child 23.
     */
    private fun slider(main: MainActivity, row: Int) = main.findViewById<LinearLayout>(R.id.sliders).getChildAt(row * 3 + 2) as SeekBar
    private fun radio(main: MainActivity, key: String) = main.findViewById<CheckableRadioImageView>(main.resources.getIdentifier("preset_$key", "id", main.packageName))

    @Test
    fun windowOpensWithStoredValuesAndStartsTheService() {
        // Written before open() so the activity reads them while it is created.
        Host.prefs.edit().putInt("extra_volume", 14).putString("preset_key", "set01").putBoolean("preset_set01", true)
            .putInt("my_call_ring_volume_value", 3).apply()
        Host.audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val main = open()
        assertEquals("7/" + Host.audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), label(main, 0))
        // The first extra row shows "4" for the stored 14, so its label is not the raw stored
        // number.
        assertEquals("4", label(main, 6))
        assertEquals("3/" + slider(main, 7).max, label(main, 7))
        assertTrue(radio(main, "set01").isChecked)
        assertFalse(radio(main, "set00").isChecked)
        assertTrue(main.findViewById<CheckableImageView>(R.id.extra_toggle).isChecked)
        assertEquals(EqService.TAG, shadowOf(Host.app).nextStartedService.getStringExtra("TAG"))
    }

    @Test
    fun slidersSetVolumesAndSaveExtraVolume() {
        val main = open()
        val music = slider(main, 0)
        // The listener is called directly with fromUser true, as a drag would, so the activity's
        // own handler sets the stream.
        shadowOf(music).onSeekBarChangeListener.onProgressChanged(music, 5, true)
        assertEquals(5, Host.audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val ring = slider(main, 1)
        Host.audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // Dragging the ring slider to 0 is expected to leave both the bar and the stream at 1.
        shadowOf(ring).onSeekBarChangeListener.onProgressChanged(ring, 0, true)
        assertEquals(1, ring.progress)
        assertEquals(1, Host.audio.getStreamVolume(AudioManager.STREAM_RING))

        val extra = slider(main, 6)
        // The bar is moved first so it holds 16 when the stop-tracking call reads it.
        extra.progress = 16
        shadowOf(extra).onSeekBarChangeListener.onProgressChanged(extra, 16, true)
        assertEquals(16, Host.prefs.getInt("extra_volume", 0))
        shadowOf(extra).onSeekBarChangeListener.onStopTrackingTouch(extra)
        // With no preset stored, set00 is current, so releasing the slider copies the value into
        // that preset's "-1" key.
        assertEquals(16, Host.prefs.getInt("preset_set00_-1", 0))
        // The list also holds the start from opening, hence contains rather than an exact match.
        val sent = Host.runServiceStarts().map { it.action }
        assertTrue(sent.contains("jp.Zenvidor.ExtraVolumeConfig_SET_EXTRAVOLUME"))
    }

    @Test
    fun radiosToggleAndMenu() {
        val main = open()
        // Dropping the start from opening makes the next pop return the one the radio click
        // causes.
        shadowOf(Host.app).clearStartedServices()
        radio(main, "manner").performClick()
        assertTrue(radio(main, "manner").isChecked)
        assertFalse(radio(main, "set00").isChecked)
        val preset = shadowOf(Host.app).nextStartedService
        assertEquals("jp.Zenvidor.ExtraVolumeConfig_SET_PRESET", preset.action)
        assertEquals("manner", preset.getStringExtra("preset_key"))

        main.findViewById<CheckableImageView>(R.id.extra_toggle).performClick()
        assertTrue(Host.prefs.getBoolean("preset_set00", false))
        assertTrue(Host.prefs.getBoolean("checkbox_enable", false))

        shadowOf(main).clickMenuItem(1)
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(MyEqualizerSetting::class.java.name, editor.component!!.className)
        assertEquals("set00", editor.getStringExtra("edit"))
        shadowOf(main).clickMenuItem(2)
        assertEquals(MyPreferenceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        shadowOf(main).clickMenuItem(3)
        assertEquals(ScheduleActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun checkableViewRules() {
        val main = open()
        val radio = radio(main, "set00")
        var radioChanges = 0
        radio.setOnCheckedChangeListener(object : CheckableRadioImageView.RadioCheckedChangeListener {
            override fun onCheckedChanged(checkableButton: CheckableRadioImageView, isChecked: Boolean) {
                radioChanges++
            }
        })
        // set00 starts checked, so this click keeps it checked and calls no listener; unchecking
        // in code below does call it.
        radio.performClick()
        assertTrue(radio.isChecked)
        assertEquals(0, radioChanges)
        assertTrue(radio.drawableState.contains(android.R.attr.state_checked))
        radio.isChecked = false
        assertEquals(1, radioChanges)
        assertFalse(radio.drawableState.contains(android.R.attr.state_checked))

        val toggle = main.findViewById<CheckableImageView>(R.id.extra_toggle)
        var toggleChanges = 0
        toggle.setOnCheckedChangeWidgetListener(object : CheckableImageView.OnCheckedChangeListener {
            override fun onCheckedChanged(view: CheckableImageView, isChecked: Boolean) {
                toggleChanges++
            }
        })
        // Assigning false calls no listener, while each click calls it once.
        toggle.isChecked = false
        assertEquals(0, toggleChanges)
        toggle.performClick()
        toggle.performClick()
        assertEquals(2, toggleChanges)
        assertFalse(toggle.isChecked)
    }
}
