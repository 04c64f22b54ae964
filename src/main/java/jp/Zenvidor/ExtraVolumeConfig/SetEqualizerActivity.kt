/*
 * Receives an audio session id from another app and forwards it to EqService with the
 * set-audio-session action. It then shows a toast with the outcome and closes at once without
 * showing a layout. The caller gets RESULT_CANCELED when callingPackage is null, and RESULT_OK
 * otherwise.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Bundle
import android.widget.Toast

class SetEqualizerActivity : Activity() {

    private val setAudioSessionAction = "EXTRAVOLUMECONFIG_SET_AUDIO_SESSION"
    private var mCallingPackageName : String? = "empty"
    private var mAudioSession = AudioEffect.ERROR_BAD_VALUE

    fun startServiceCompat(context: Context, serviceIntent:Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing session extra leaves AudioEffect.ERROR_BAD_VALUE, which is forwarded to the
        // service unchanged.
        mAudioSession = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, AudioEffect.ERROR_BAD_VALUE)
        // callingPackage is non-null only when this activity was started for a result, so a plain
        // startActivity ends in the error branch.
        mCallingPackageName = callingPackage
        var message: Int
        DebugLog.logVerbose("SetEqualizerActivity", "mAudioSession:${mAudioSession} mCallingPackageName:${mCallingPackageName}")

        if (mCallingPackageName == null) {
            // No calling package: report the load error
            setResult(RESULT_CANCELED)
            message = R.string.mediaplayer_load_error
            // error Toast
        } else {
            // Pass the audio session to the equalizer service
            setResult(RESULT_OK)
            message = R.string.complete_add_equalizer
            val activityIntent = Intent(applicationContext, EqService::class.java)
            activityIntent.action = setAudioSessionAction
            activityIntent.putExtra("audio_session_id", mAudioSession)
            // Send Intent with debugging tag
            activityIntent.putExtra("TAG", EqService.TAG)
            startServiceCompat(this, activityIntent)
        }
        // Both branches assign message, so the toast shows one of the two result strings.
        Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show()

        finish()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
