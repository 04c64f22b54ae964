/*
 * Applies a slot's scheduled preset when the job runs, unless today is a holiday that the slot
 * skips. The slot number is read from "timer_job_receive", the key TimerReceiver writes when its
 * alarm fires. If bit 8 of the slot's weekday mask is set, today's date is compared with each
 * enabled, undeleted holiday and with the Monday after a Sunday makeup holiday. On a match nothing
 * is sent; otherwise the slot's preset key goes to EqService. All of this work happens inside
 * onStartJob.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.util.Calendar

class TimerJobService : JobService() {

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

    override fun onStartJob(params: JobParameters) : Boolean {
        // Run your task here

        // 初期化
        presetAction = baseContext.getString(R.string.app_package) + "_SET_PRESET"
        // MODE_MULTI_PROCESS makes the preferences file reload when another process has changed
        // it, so the slot number written by the receiver is read current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sp = baseContext.getSharedPreferences(prefsFileName, MODE_MULTI_PROCESS)
        } else {
            sp = baseContext.getSharedPreferences(prefsFileName, MODE_PRIVATE)
        }

        val jobReceive = sp.getString("timer_job_receive", "")
        val currentTime = Calendar.getInstance()

        var holidayFlag = false
        // Only bit 8 of the slot's mask turns the holiday check on; with it clear, the preset is
        // applied every time the job runs.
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
                    // Only year, month and day are compared, so the time of day stored with a
                    // holiday does not matter.
                    if ((holidayCal.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR)) &&
                            (holidayCal.get(Calendar.MONTH) == currentTime.get(Calendar.MONTH)) &&
                            (holidayCal.get(Calendar.DAY_OF_MONTH) == currentTime.get(Calendar.DAY_OF_MONTH))) {
                        holidayFlag = true
                        break
                    }
                    // 振替下記チェック
                    if (sp.getBoolean("makeupHoliday$holidayNum", false) && holidayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        // For example, a makeup holiday stored for a Sunday also matches when the
                        // job runs on the following Monday.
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
        // The first match breaks out of the loop, so one matching holiday is enough to skip the
        // preset.
        if (!holidayFlag) {
            val presetKey = sp.getString("schedulePresetKey$jobReceive", "")
            val activityIntent = Intent(baseContext, EqService::class.java)
            activityIntent.action = presetAction
            activityIntent.putExtra("preset_key", presetKey)
            activityIntent.putExtra("trigger_by", "timer")
            // Send Intent with debugging tag
            activityIntent.putExtra("TAG", EqService.TAG)
            startServiceCompat(baseContext, activityIntent)
        }

        // Returning false tells JobScheduler the work is finished; the service start has already
        // been sent by this point.
        return false
    }

    override fun onStopJob(params: JobParameters) : Boolean {
        // Really only necessary if the job might be run long enough
        // that device conditions won't remain satisfied
        return false // return true and your job will get rescheduled
    }

    companion object {
        private const val prefsFileName = "PrefrencesFile"
        private const val tag = "TimerJobService"
    }
}
