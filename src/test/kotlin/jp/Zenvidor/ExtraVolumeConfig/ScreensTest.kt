/*
 * Exercises the app's other screens under Robolectric: the equalizer editor, the preference screen
 * with its overlay and plugin guards, the shortcut picker, the player equalizer activity, the
 * camera chooser and the keep-alive job. Results are read from Host's preferences, toasts, dialogs
 * and service starts; sentActions hands those starts to EqService and keeps their actions in start
 * order. NoLoudnessEnhancer acts only in the test whose @Config names it.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.media.audiofx.AudioEffect
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.PreferenceActivity
import android.provider.Settings
import android.text.SpannedString
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import shared.ui.common.BandSeekBarView
import ui.list.multiline.MultiLineListRow

/** A device on which no LoudnessEnhancer can be made. */
@Implements(LoudnessEnhancer::class)
class NoLoudnessEnhancer {
    /**
     * Replaces LoudnessEnhancer's session constructor while the shadow is active, so the throw
     * below is what the code under test meets.
     */
    @Implementation
    fun __constructor__(audioSession: Int) {
        throw UnsupportedOperationException("no effect")
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Runs work posted to the main looper; dialog button clicks reach their listener through a
     * posted message, so the started activity appears only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun sentActions() = Host.runServiceStarts().map { it.action }

    /**
     * Runs the preference's own click handling, so its change listener can accept or refuse the
     * new value before it is stored.
     */
    @Suppress("DEPRECATION")
    private fun click(screen: PreferenceActivity, key: String) =
        screen.findPreference(key).performClick(screen.preferenceScreen)

    @Test
    fun equalizerEditorShowsBandsAndSavesThem() {
        Host.prefs.edit().putInt("ExtraVolumeConfig_set01_2", 30).putString("preset_key", "set01").apply()
        val editor = Robolectric.buildActivity(MyEqualizerSetting::class.java, Intent().putExtra("edit", "set01")).setup().get()
        val page = editor.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val params = EqualizerParams(editor)
        // Three header children come before one view per band, so band 2 is child 5.
        assertEquals(3 + params.bandCount, page.childCount)
        assertEquals(editor.getString(R.string.preset_custom2_text), (page.getChildAt(2) as TextView).text)
        // A band with nothing stored reads 20, half of the bar's max of 40.
        assertEquals(20, params.getSavedValue("set01", 0))
        val band = page.getChildAt(5) as BandSeekBarView
        assertEquals("${params.getBandFreq(2) / 1000} Hz", (band.getChildAt(0) as TextView).text)
        val seekBar = band.getChildAt(1) as SeekBar
        assertEquals(40, seekBar.max)
        assertEquals(30, seekBar.progress)
        // The listener with fromUser true saves 35 for band 2 of set01 at once.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 35, true)
        assertEquals(35, params.getSavedValue("set01", 2))
        (page.getChildAt(0) as Switch).performClick()
        assertTrue(Host.prefs.getBoolean("checkbox_equalizer_enableset01", false))
        // Over the whole test exactly two SET_EXTRAVOLUME starts are expected, with none of any
        // other action.
        assertEquals(listOf("jp.Zenvidor.ExtraVolumeConfig_SET_EXTRAVOLUME", "jp.Zenvidor.ExtraVolumeConfig_SET_EXTRAVOLUME"), sentActions())
    }

    @Test
    fun settingsSendTheirIntentsAndGuardOverlayAndPlugin() {
        val screen = Robolectric.buildActivity(MyPreferenceActivity::class.java).setup().get()
        click(screen, "checkbox_special_tuning")
        click(screen, "checkbox_global_equalizer")
        click(screen, "checkbox_auto_add_equalizer")
        assertEquals(listOf("_SET_EXTRAVOLUME", "_RESET_EQUALIZER", "_RESET_EQUALIZER").map { "jp.Zenvidor.ExtraVolumeConfig$it" }, sentActions())
        assertTrue(Host.prefs.getBoolean("checkbox_special_tuning", false))
        assertFalse(Host.prefs.getBoolean("checkbox_global_equalizer", true))

        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission the click is refused and a dialog shown; its positive button
        // opens the system's overlay permission screen.
        click(screen, "checkbox_overlay")
        assertFalse(Host.prefs.getBoolean("checkbox_overlay", false))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        click(screen, "checkbox_overlay")
        assertTrue(Host.prefs.getBoolean("checkbox_overlay", false))
        // below Android 6.0 overlays need no runtime permission, so the box follows the click
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is swapped by reflection; the box is on from the click before, so following this
        // click turns it off, and the default true lets only a stored false pass.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        ShadowSettings.setCanDrawOverlays(false)
        click(screen, "checkbox_overlay")
        // Restored before the assertion, so a failure cannot leave the changed SDK_INT to later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        assertFalse(Host.prefs.getBoolean("checkbox_overlay", true))

        // While Robolectric does not check activities, the plugin's activity starts even though
        // nothing declares it.
        click(screen, "preferenceKey1")
        assertEquals("jp.Zenvidor.ExtraVolumePlugin.MainActivity", shadowOf(screen).nextStartedActivity.component!!.className)
        // With activity checking on, starting the undeclared plugin throws, and the screen is
        // expected to offer a dialog whose positive button opens the plugin's market page.
        shadowOf(Host.app).checkActivities(true)
        click(screen, "preferenceKey1")
        // Turned off before the dialog click, so the market intent starts without needing a
        // resolver.
        shadowOf(Host.app).checkActivities(false)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=jp.Zenvidor.ExtraVolumePlugin", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    @Config(shadows = [NoLoudnessEnhancer::class])
    fun newProcessingRefusedWithoutLoudnessEnhancer() {
        // Stored off, so the click asks to turn it on; with no LoudnessEnhancer the box is
        // expected to stay off, show le_error and start nothing.
        Host.prefs.edit().putBoolean("checkbox_new_processing", false).apply()
        val screen = Robolectric.buildActivity(MyPreferenceActivity::class.java).setup().get()
        click(screen, "checkbox_new_processing")
        assertFalse(Host.prefs.getBoolean("checkbox_new_processing", true))
        assertEquals(screen.getString(R.string.le_error), ShadowToast.getTextOfLatestToast())
        assertTrue(sentActions().isEmpty())
    }

    @Test
    fun shortcutPickerReturnsAShortcutThatAppliesThePreset() {
        val picker = Robolectric.buildActivity(ShortcutActivity::class.java).setup().get()
        // Row 4 is expected to be set01, whose shortcut carries the preset_custom2_text name.
        picker.findViewById<ListView>(R.id.listView).performItemClick(null, 4, 0)
        val result = shadowOf(picker).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.action)
        assertEquals(picker.getString(R.string.preset_custom2_text), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        @Suppress("DEPRECATION")
        val shortcut = result.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
        // create() alone is enough: the shortcut intent is acted on while the activity is created,
        // and the start it makes must reach EqService to store the preset.
        Robolectric.buildActivity(ShortcutActivity::class.java, shortcut).create()
        Host.runServiceStarts()
        assertEquals("set01", Host.prefs.getString("preset_key", ""))
    }

    @Test
    fun playerEqualizerNeedsACallingPackage() {
        val intent = Intent().putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 9)
        val called = Robolectric.buildActivity(SetEqualizerActivity::class.java, intent)
        // Set before create() so the calling package is in place when the activity checks it.
        shadowOf(called.get()).setCallingPackage("com.example.player")
        called.create()
        assertEquals(Activity.RESULT_OK, shadowOf(called.get()).resultCode)
        assertEquals(called.get().getString(R.string.complete_add_equalizer), ShadowToast.getTextOfLatestToast())
        assertEquals(9, shadowOf(Host.app).nextStartedService.getIntExtra("audio_session_id", 0))

        // Without setCallingPackage there is no calling package, so the request is cancelled with
        // an error toast and the activity finishes.
        val plain = Robolectric.buildActivity(SetEqualizerActivity::class.java, intent).create().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).resultCode)
        assertEquals(plain.getString(R.string.mediaplayer_load_error), ShadowToast.getTextOfLatestToast())
        // The start from the first run was popped above, so an empty queue shows this run started
        // nothing.
        assertNull(shadowOf(Host.app).nextStartedService)
        assertTrue(plain.isFinishing)
    }

    private fun addCamera(pkg: String, name: String, label: CharSequence = "$pkg camera") {
        val info = ResolveInfo()
        info.nonLocalizedLabel = label
        info.activityInfo = ActivityInfo().apply {
            packageName = pkg
            this.name = name
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent("android.media.action.IMAGE_CAPTURE"), info)
    }

    /**
     * Every broadcast of the test stays in the record, so the list grows as each chooser sends.
     */
    private fun cameraBroadcasts() = shadowOf(Host.app).broadcastIntents
        .filter { it.action == "jp.Zenvidor.ExtraVolumeConfig_EXTRAVOLUMECONFIG_ACTION_MYCAMERA" }
        .map { it.getStringExtra("packageName") + "/" + it.getStringExtra("name") }

    @Test
    fun cameraChooser() {
        Robolectric.buildActivity(CameraSelectDialog::class.java).setup()
        assertEquals(Host.app.getString(R.string.not_found_camera_app), ShadowToast.getTextOfLatestToast())

        addCamera("com.a", "com.a.Cam")
        Robolectric.buildActivity(CameraSelectDialog::class.java).setup()
        assertEquals(listOf("com.a/com.a.Cam"), cameraBroadcasts())

        // a styled label is shown as its text
        addCamera("com.b", "com.b.Shot", SpannedString("Shot\ncamera"))
        val chooser = Robolectric.buildActivity(CameraSelectDialog::class.java).setup().get()
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.listView)
        assertEquals(2, list.adapter.count)
        // The newline in the label comes out as a space.
        assertEquals("Shot camera", (list.adapter.getItem(1) as MultiLineListRow).getText(0))
        list.performItemClick(null, 1, 0)
        // Row 1 picks com.b, whose broadcast follows the one from the single-camera run, and the
        // chooser then finishes.
        assertEquals(listOf("com.a/com.a.Cam", "com.b/com.b.Shot"), cameraBroadcasts())
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun keepAliveJob() {
        // onStartJob returns false, so the job ends at once; its single service start, handed to
        // EqService, leaves preset set00 under empty preferences.
        assertFalse(Robolectric.buildService(KeepMySelfJobService::class.java).create().get().onStartJob(Host.jobParameters()))
        val sent = Host.runServiceStarts()
        assertEquals("jp.Zenvidor.ExtraVolumeConfig_EXTRAVOLUMECONFIG_KEEP_SERVICE_MYSELF", sent.single().action)
        assertEquals("set00", Host.service!!.get().state.presetName)
    }
}
