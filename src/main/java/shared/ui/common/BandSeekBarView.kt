package shared.ui.common

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import jp.Zenvidor.ExtraVolumeConfig.EqService
import jp.Zenvidor.ExtraVolumeConfig.R

/**
 * One equalizer band: its label and a SeekBar spanning min..max. The value is stored under the
 * pref key as the SeekBar's progress (0..max-min, the middle is flat) and EqService is told to
 * apply it.
 */
class BandSeekBarView(context: Context) : LinearLayout(context), SeekBar.OnSeekBarChangeListener {
    private val label = TextView(context)
    private val seekBar = SeekBar(context)
    private var prefKey = ""

    init {
        orientation = VERTICAL
        addView(label)
        addView(seekBar)
    }

    fun setPrefKey(key: String) {
        prefKey = key
    }

    fun setup(label: String, max: Int, min: Int, value: Int) {
        this.label.text = label
        seekBar.max = max - min
        seekBar.progress = value
        seekBar.setOnSeekBarChangeListener(this)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        context.getSharedPreferences("PrefrencesFile", Context.MODE_PRIVATE).edit().putInt(prefKey, progress).apply()
        val intent = Intent(context, EqService::class.java)
        intent.action = context.getString(R.string.app_package) + "_SET_EXTRAVOLUME"
        intent.putExtra("TAG", EqService.TAG)
        context.startForegroundService(intent)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
