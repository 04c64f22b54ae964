/*
 * Listens to a volume or equalizer SeekBar, updates its text label, and passes user changes to
 * MainActivity.onSeekBarProgress. The mode field selects the behaviour: the ring stream keeps a
 * minimum of 1, while modes -1 and -2 save the volume preset when the user lets go of the bar.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.media.AudioManager
import android.widget.SeekBar
import android.widget.TextView

class SeekBarListener(private val mode: Int, private val label: TextView, private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {

	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		// ユーザータッチ動作のみ処理を行う場合はfromUserを判定する

		if ((fromUser == true) && (mode == AudioManager.STREAM_RING) && (progress <= 0)) {
			// Setting progress in code calls this listener again with fromUser false, which
			// updates the label to 1 without sending a second change.
			seekBar.progress = 1 ///最小値制限
			activity.onSeekBarProgress(mode, 1)
		} else {
			if (mode == -1) {
				// Mode -1 shows the progress shifted by 10, so progress 0 reads "-10" and 20 reads
				// "10".
				label.text = "" + (progress - 10)
			} else {
				label.text = "${progress}/${seekBar.max}"
			}
			if (fromUser == true) {
				activity.onSeekBarProgress(mode, progress)
			}
		}

	}

	override fun onStartTrackingTouch(seekBar: SeekBar) {
		// 処理なし
	}

	override fun onStopTrackingTouch(seekBar: SeekBar) {
		// タッチ停止時に処理を行う場合はここに記載する
		if ((mode == -1) || (mode == -2)) {
			activity.getEqController()
				.saveVolumePreset(
					activity.getEqAudioManager(),
					activity.getEqNotificationManager(), activity.getEqPreferences(), activity.getEqPresetKey(),
					mode, seekBar.progress, false
				)
		}
	}
}
