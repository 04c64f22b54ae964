/*
 * Re-arms the schedule alarms and restarts the equalizer service whenever this receiver gets a
 * broadcast. onReceive first loads the shared preferences into prefs. If scheduling is enabled, it
 * then calls setScheduleAlarm for each slot number from 0 to maxNum-1, and it ends by sending two
 * start intents to EqService. setScheduleAlarm works out the next start time for one slot from its
 * hour, minute, weekday mask and the stored holiday list. It then sets a one-shot wake-up alarm
 * that delivers the slot number to TimerReceiver.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.util.Calendar

class ResetReceiver : BroadcastReceiver() {

    private val keepServiceAction = "EXTRAVOLUMECONFIG_KEEP_SERVICE_MYSELF"

    private lateinit var prefs: SharedPreferences
    private val prefsFileName = "PrefrencesFile"

    /**
     * Deleted or disabled slots get no alarm; num is the slot's decimal index, used as the suffix
     * of every per-slot key.
     */
    private fun setScheduleAlarm(context: Context, num: String) {
        if (prefs.getBoolean("scheduleDeleted$num", false))
            return
        if (!prefs.getBoolean("scheduleEnable$num", false))
            return

        val currentTime = Calendar.getInstance()
        DebugLog.logVerbose("setTimer", "num:$num")

        val scheduleCal = Calendar.getInstance()
        scheduleCal.set(Calendar.HOUR_OF_DAY, prefs.getInt("scheduleStartHour$num", 0))
        scheduleCal.set(Calendar.MINUTE, prefs.getInt("scheduleStartMinute$num", 0))
        scheduleCal.set(Calendar.SECOND, 0)
        // If today's start time has already passed, the search starts tomorrow; for example, at
        // 08:30 with a 07:00 start the candidate becomes 07:00 the next day.
        if (scheduleCal.timeInMillis < currentTime.timeInMillis) {
            scheduleCal.add(Calendar.DAY_OF_MONTH, 1)
        }

        // true when no enabled weekday is found within a week
        var alarmReset = true
        val dayOfWeekBit = prefs.getInt("scheduleDayOfWeekType$num", 0)
        // Bit (DAY_OF_WEEK - 1) of the mask marks a weekday, so bit 0 is Sunday and bit 6 is
        // Saturday; with mask 0b10 (Monday only) and a Saturday candidate, the loop steps through
        // Saturday and Sunday and stops on Monday. If none of bits 0–6 is set, the candidate ends
        // seven days later and alarmReset stays true.
        for (index in 0..6) {
            if (dayOfWeekBit shr (scheduleCal.get(Calendar.DAY_OF_WEEK) - 1) and 0x1 == 0x1) {
                alarmReset = false
                break
            } else {
                scheduleCal.add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        if (dayOfWeekBit shr 7 and 0x1 == 0x1) { // *: 祝日を含める
            // With no weekday selected, the candidate is pushed three years ahead so that any
            // upcoming holiday below replaces it.
            if (alarmReset)
                scheduleCal.add(Calendar.YEAR, 3)

            val holidayCal = Calendar.getInstance()
            for (holidayNum in 0 until prefs.getInt("holidayMaxNum", 0)) {
                if (prefs.getBoolean("holidayDeleted$holidayNum", false))
                    continue
                if (!prefs.getBoolean("holidayEnable$holidayNum", false))
                    continue
                val holidayTime = prefs.getLong("holidayTime$holidayNum", -1)
                if (holidayTime >= 0) {
                    holidayCal.timeInMillis = holidayTime
                    // A holiday counts only if it lies after now and before the current candidate;
                    // only the date is copied, so the slot's hour and minute are kept, and after
                    // the loop the earliest such holiday has won.
                    if (currentTime.timeInMillis < holidayCal.timeInMillis &&
                            holidayCal.timeInMillis < scheduleCal.timeInMillis) {
                        scheduleCal.set(Calendar.YEAR, holidayCal.get(Calendar.YEAR))
                        scheduleCal.set(Calendar.MONTH, holidayCal.get(Calendar.MONTH))
                        scheduleCal.set(Calendar.DAY_OF_MONTH, holidayCal.get(Calendar.DAY_OF_MONTH))
                    }
                    // For a makeup holiday falling on a Sunday, the following Monday is tested the
                    // same way; holidayCal is reused and is overwritten on the next iteration.
                    if (prefs.getBoolean("makeupHoliday$holidayNum", false) &&
                            holidayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        holidayCal.add(Calendar.DAY_OF_MONTH, 1)
                        if (currentTime.timeInMillis < holidayCal.timeInMillis &&
                                holidayCal.timeInMillis < scheduleCal.timeInMillis) {
                            scheduleCal.set(Calendar.YEAR, holidayCal.get(Calendar.YEAR))
                            scheduleCal.set(Calendar.MONTH, holidayCal.get(Calendar.MONTH))
                            scheduleCal.set(Calendar.DAY_OF_MONTH, holidayCal.get(Calendar.DAY_OF_MONTH))
                        }
                    }
                }
            }
        }

        val TimerIntent = Intent(context, TimerReceiver::class.java)
        TimerIntent.putExtra("timerRun", num)
        TimerIntent.type = "alarm$num" // intentを区別するために type イチ毎に異なった文字列を指定
        // PendingIntent matching ignores extras but includes the type, so each slot gets its own
        // PendingIntent despite request code 0, and a later set for the same slot replaces that
        // slot's earlier alarm instead of adding a second one.
        val TimerPendingIntent =
            PendingIntent.getBroadcast(context, 0, TimerIntent, PendingIntent.FLAG_IMMUTABLE)

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.set(AlarmManager.RTC_WAKEUP, scheduleCal.timeInMillis, TimerPendingIntent)
    }

    /**
     * On Android O and later the service is started as a foreground service, which then has to
     * call startForeground shortly after starting.
     */
    fun startServiceCompat(context: Context, serviceIntent:Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // SharedPreferences
        prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

        val maxNum = prefs.getInt("maxNum", 0)
        // The master switch gates all slots; with maxNum 0 the loop does nothing.
        if (prefs.getBoolean("checkbox_schedule_enable", false)) {
            for (num in 0 until maxNum) {
                setScheduleAlarm(context, num.toString())
            }
        }

        // Send Intent with debugging tag
        val keepService = Intent(context.applicationContext, EqService::class.java)
        keepService.putExtra("TAG", EqService.TAG)
        startServiceCompat(context, keepService)

        // EVCの常駐用サービス起動
        val activityIntent = Intent(context, EqService::class.java)
        // This second start differs from the first only by the keep action and an eventnum0 extra
        // of 0.
        activityIntent.putExtra("eventnum0", 0)
        activityIntent.action = keepServiceAction
        // Send Intent with debugging tag
        activityIntent.putExtra("TAG", EqService.TAG)
        startServiceCompat(context, activityIntent)

        DebugLog.logVerbose("BootReceiver", "boot")
    }
}
