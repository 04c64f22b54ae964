/*
 * Handles a schedule slot's alarm. It records the slot number delivered in the timerRun extra,
 * applies that slot's preset through EqService unless today is a holiday the slot skips, and then
 * calls EQMethods().setTimer with the same preferences. The holiday test matches TimerJobService:
 * with bit 8 of the slot's mask set, today's date is compared with each enabled, undeleted holiday
 * and with the Monday after a Sunday makeup holiday. onReceive fills the receiver's fields anew on
 * each broadcast.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.util.Calendar

import jp.Zenvidor.ExtraVolumeConfig.equalizer.EQMethods

class TimerReceiver : BroadcastReceiver() {

    lateinit var sp: SharedPreferences //非nullになるようにして初期化しない
    private var presetAction: String? = null
    private val delayMillis = 60000
    
    fun startServiceCompat(context: Context, serviceIntent:Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // 初期化
        presetAction = context.getString(R.string.app_package) + "_SET_PRESET"
        // SharedPreferences
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // MODE_MULTI_PROCESS makes the file reload if another process has changed it, so
            // values written outside this process are read current.
            sp = context.getSharedPreferences(prefsFileName, Context.MODE_MULTI_PROCESS);
        } else {
            sp = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        }

        var holidayFlag = false
        // The alarm's timerRun extra is stored as the last received slot, which TimerJobService
        // also reads, and then read back here.
        sp.edit().putString("timer_job_receive", intent.getStringExtra("timerRun")).apply()
        val jobReceive = sp.getString("timer_job_receive", "")
        val currentTime = Calendar.getInstance()

        // With bit 8 clear, the loop is skipped and the preset is applied.
        if ((sp.getInt("scheduleDayOfWeekType${jobReceive!!}", 0) shr 8 and 0x1) == 0x1) {
            val holidayCal = Calendar.getInstance()
            for (holidayNum in 0 until sp.getInt("holidayMaxNum", 0)) {
                if (sp.getBoolean("holidayDeleted$holidayNum", false))
                    continue
                if (!sp.getBoolean("holidayEnable$holidayNum", false))
                    continue
                val holidayTime = sp.getLong("holidayTime$holidayNum", -1)
                if (0 <= holidayTime) {
                    holidayCal.timeInMillis = holidayTime
                    // The comparison ignores time of day; for example, a holiday stored at any
                    // hour of today's date sets holidayFlag and stops the loop.
                    if ((holidayCal.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR)) &&
                            (holidayCal.get(Calendar.MONTH) == currentTime.get(Calendar.MONTH)) &&
                            (holidayCal.get(Calendar.DAY_OF_MONTH) == currentTime.get(Calendar.DAY_OF_MONTH))) {
                        holidayFlag = true
                        break
                    }
                    // 振替下記チェック
                    if (sp.getBoolean("makeupHoliday$holidayNum", false) && holidayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        holidayCal.add(Calendar.DAY_OF_MONTH, 1) // +1
                        if ((holidayCal.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR)) &&
                                (holidayCal.get(Calendar.MONTH) == currentTime.get(Calendar.MONTH)) &&
                                (holidayCal.get(Calendar.DAY_OF_MONTH) == currentTime.get(Calendar.DAY_OF_MONTH))) {
                            holidayFlag = true
                            break
                        }
                    }
                }
            }
        }
        // EqService receives the slot's preset key together with trigger_by set to "timer".
        if (!holidayFlag) {
            val presetKey = sp.getString("schedulePresetKey$jobReceive", "")
            val activityIntent = Intent(context, EqService::class.java)
            activityIntent.action = presetAction
            activityIntent.putExtra("preset_key", presetKey)
            activityIntent.putExtra("trigger_by", "timer")
            // Send Intent with debugging tag
            activityIntent.putExtra("TAG", EqService.TAG)
            startServiceCompat(context, activityIntent)
        }
        // An alarm fires once, so the schedule is armed again whatever the holiday check decided.
        EQMethods().setTimer(context, sp)
    }

    companion object {
        private const val prefsFileName = "PrefrencesFile"
        private const val receivedTag = "ReceivedActivity"
    }
}
