/*
 * Probes the device equalizer once, at construction, for its band level range, band count and each
 * band's center frequency, then serves those values and per-band values saved in private
 * preferences. The Equalizer exists only for this probe and is released before init ends, so later
 * calls never touch audio.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.Equalizer

class EqualizerParams(mContext: Context) {
    private var context : Context = mContext
    private var bandFreqs: IntArray
    private val defaultValue: Int = 20
    private var maxLevel: Short
    private var minLevel: Short
    lateinit var sp: SharedPreferences
    var bandCount: Short

    init {
        val globalEqualizer: Equalizer = Equalizer(Integer.MIN_VALUE, 0) // priority, audio session id
        val bandLevelRange = globalEqualizer.bandLevelRange // [0] minimum, [1] maximum band level in mB
        maxLevel = bandLevelRange[1]
        minLevel = bandLevelRange[0]
        bandCount = globalEqualizer.numberOfBands
        bandFreqs = IntArray(bandCount.toInt())
        // With zero bands the range 0..-1 is empty and bandFreqs stays an empty array.
        for (i: Int in 0..(bandCount - 1)) {
            bandFreqs[i] = globalEqualizer.getCenterFreq(i.toShort())
            DebugLog.logVerbose(Throwable().stackTrace[0].methodName, "bandFreqRange[$i]: ${bandFreqs[i]}")
        }
        globalEqualizer.release()

        DebugLog.logVerbose(Throwable().stackTrace[0].methodName, "MyEqualizerParam_end " + "maxLevel : " + maxLevel)
    }

    /**
     * i must lie in 0 until bandCount, or the array access throws.
     */
    fun getBandFreq(i: Int): Int {
        return bandFreqs[i]
    }

    fun getSavedValue(name: String, bandIndex: Int) : Int {
        sp = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        // Name and band index are joined after the app name with underscores, so name "gain" with
        // band 3 reads "<app name>_gain_3"; a missing key returns 20.
        return sp.getInt("${context.getString(R.string.app_name)}_${name}_$bandIndex", defaultValue)
    }

    companion object {
        private val prefsFileName = "PrefrencesFile"
    }

}
