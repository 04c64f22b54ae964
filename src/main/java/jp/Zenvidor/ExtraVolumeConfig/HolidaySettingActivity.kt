/*
 * Keeps a list of holidays in shared preferences and, whenever the screen pauses, sets schedule
 * alarms again so they can land on those holidays. Each holiday is a group of preference keys
 * ending in a running index: name, type, month, day, nth week, weekday, computed timestamp,
 * enable, deleted and makeup flags. holidayMaxNum counts the indices ever written, and deleting
 * only sets a flag, so indices never shift. onCreate recomputes each live holiday's next date and
 * builds the sorted rows in holidays, whose tags hold the indices and which the list adapter
 * shows. Adding, deleting and the preset reset change keys and list together, and onPause saves
 * each row's checkbox before scheduleAlarm reads the holiday keys.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import android.widget.ToggleButton
import ui.list.multiline.MultiLineListRow
import ui.list.multiline.MultiLineListRowAdapter
import ui.list.multiline.MultiLineListRowBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.GregorianCalendar

class HolidaySettingActivity : Activity() {
    companion object {
	private val MENU_PRESET_ID = 0//メニューIDの定数
	private val MENU_ALT_ID = 1//メニューIDの定数
	/**
	 * Every key this screen reads or writes lives in this one file, including the schedule keys
	 * that scheduleAlarm and onPause read.
	 */
	private val PREFS_NAME = "PrefrencesFile"//設定ファイル名
    }
	lateinit var prefs: SharedPreferences//設定ファイル
    /**
     * 0 means a fixed day of the month and 1 means the nth weekday of the month; only
     * onHolidayTypeClick changes it, and onAddClicked reads it.
     */
    private var holidayType = 0
    val views = mutableMapOf<Int, View>()//ビューのマップ
    /**
     * onCreate fills both slots and renumbers the buttons' view ids to 0 and 1, so the click
     * handler can switch on the id.
     */
    private val typeButtons = arrayOfNulls<RadioButton>(2)//RadioButtonの配列
    /**
     * This list is the adapter's own data, so every change is followed by notifyDataSetChanged;
     * each row's tag is its preference index as a string.
     */
    private val holidays = mutableListOf<MultiLineListRow>()
    lateinit var holidayNameEdit: EditText
    lateinit var holidayTypeGroup: RadioGroup
	
	/**
	 * Takes a Calendar weekday, where SUNDAY is 1, and shifts it down by one to pick the resource,
	 * so 1 reads day_of_week0 and 7 reads day_of_week6, the same labels the weekday picker shows.
	 */
	fun getDayOfWeekLabel(dayOfWeek: Int): String {
	    var dayOfWeekString = "" + getString(resources.getIdentifier("day_of_week${dayOfWeek - 1}", "string", this.packageName))
	    if (dayOfWeek == 0) 
		dayOfWeekString += getString(R.string.day_of_weekno)
	    return dayOfWeekString
	}
	
	
	/**
	 * Builds the rule text from resource names: type 0 gives the month text plus the day number,
	 * and type 1 gives the month text plus the nth label and a weekday label. Callers pass the
	 * picker weekday minus one, so the weekday here runs 0 to 6; any other type yields only the
	 * month text.
	 */
	private fun formatHolidayLabel(type: Int, month: Int, day: Int, xth: Int, dayOfWeek: Int): String {
        var result = getString(resources.getIdentifier("month${month}_text", "string", this.packageName)) + " "
        when (type) {
            0 -> result += day.toString() + getString(R.string.dayString)
            1 -> {
                result += getString(resources.getIdentifier("x_th$xth", "string", this.packageName))
                result += getString(resources.getIdentifier("day_of_week$dayOfWeek", "string", this.packageName)) + getString(R.string.dayOfWeekString)
            }
        }
        return result
    }

	
	/**
	 * Relies on the ids 0 and 1 that onCreate gave the radio buttons; it records the type and
	 * enables only the pickers that type reads.
	 */
	private fun onHolidayTypeClick(datePicker: NumberPicker, xthPicker: NumberPicker, dayOfWeekPicker: NumberPicker, v: View) {
        when (v.id) {
            0 -> { 
                holidayType = 0
                datePicker.isEnabled = true
                xthPicker.isEnabled = false
                dayOfWeekPicker.isEnabled = false
            }
            1 -> {
                holidayType = 1
                datePicker.isEnabled = false
                xthPicker.isEnabled = true
                dayOfWeekPicker.isEnabled = true
            }
        }
    }
    
	lateinit var makeupHolidayButton: ToggleButton
    lateinit var deleteModeButton: ToggleButton
    
    /**
     * Turns the picker values into the holiday's next date, shows it as a new row and stores it
     * under the next free index. That index is holidayMaxNum read before the write, and the row
     * tag reads the same key before the count rises, so the tag and the keys match.
     */
    private fun onAddClicked(monthPicker: NumberPicker, datePicker: NumberPicker, xthPicker: NumberPicker, dayOfWeekPicker: NumberPicker, v: View) {
	val maxHolidayNum = prefs.getInt("holidayMaxNum", 0)
	val month = monthPicker.value
	val day = datePicker.value
	val xth = xthPicker.value
	val dayOfWeek = dayOfWeekPicker.value
	val holidayName = holidayNameEdit.text.toString()
	val now = GregorianCalendar.getInstance() as GregorianCalendar
	// Starts from day 1 of the chosen month this year at midnight; the month check further down
	// depends on this start.
	var time = GregorianCalendar(now.get(GregorianCalendar.YEAR), 
	    monthPicker.value - 1, 
	    1,
	    0, 
	    0)
	if (holidayType == 0) {
	    // A day past the month's end is not rejected here; the lenient calendar moves it into the
	    // next month, which the month check turns into a missing date, for example day 31 in a
	    // 30-day month.
	    time.set(GregorianCalendar.DAY_OF_MONTH, datePicker.value)
	}
	if (holidayType == 1) {
	    // Picker weekdays 1 to 7 match Calendar SUNDAY to SATURDAY. Calendar.DAY_OF_WEEK, used as
	    // the amount, has the value 7. For the second Monday (2) with day 1 a Thursday (5): 2 < 5
	    // moves to day 8, then 8 + 2 - 5 gives day 5, then one more week gives day 12.
	    if (dayOfWeekPicker.value < time.get(GregorianCalendar.DAY_OF_WEEK))
		time.add(GregorianCalendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK)
	    time.add(GregorianCalendar.DAY_OF_MONTH, dayOfWeekPicker.value - time.get(GregorianCalendar.DAY_OF_WEEK))
	    time.add(GregorianCalendar.DAY_OF_MONTH, (xthPicker.value - 1) * 7)
	}
	// Keeps this year's date if it is less than one day in the past, or, with makeup on and the
	// date a Sunday, less than two days past, since the Monday after may still be ahead. On a
	// Monday at 10:00 the previous Sunday at midnight is 34 hours back, so it is kept only in the
	// makeup case; otherwise the year rolls on.
	if ((time.timeInMillis > now.timeInMillis - (86400 * 2) * 1000) 
	&& ((time.timeInMillis > now.timeInMillis - 86400 * 1000) 
	|| (makeupHolidayButton.isChecked 
	&& time.get(GregorianCalendar.DAY_OF_WEEK) == Calendar.SUNDAY))) {
	} else {
	    time.add(GregorianCalendar.YEAR, 1)
	    if (holidayType == 0) {
		time.set(GregorianCalendar.DAY_OF_MONTH, datePicker.value)
	    }
	    // Next year's weekdays differ, so the nth weekday is worked out again from day 1 of the
	    // month instead of only shifting the year.
	    if (holidayType == 1) {
		time.set(GregorianCalendar.DAY_OF_MONTH, 1)
		time.set(GregorianCalendar.MONTH, monthPicker.value - 1)
		if (dayOfWeekPicker.value < time.get(GregorianCalendar.DAY_OF_WEEK))
		    time.add(GregorianCalendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK)
		time.add(GregorianCalendar.DAY_OF_MONTH, dayOfWeekPicker.value - time.get(GregorianCalendar.DAY_OF_WEEK))
		time.add(GregorianCalendar.DAY_OF_MONTH, (xthPicker.value - 1) * 7)
	    }
	}
	var set = true
	// If the result has left the chosen month, the date does not exist, such as a fifth Monday in
	// a month with four; it is then stored as -1 and shown with the notExist text.
	if (time.get(GregorianCalendar.MONTH) != monthPicker.value - 1) {
	    set = false
	}
	val timeInMillis: Long = if (set) time.timeInMillis else -1L
	val timeString: String = if (set) {
	    SimpleDateFormat("yyyy'/'MM'/'dd").format(time.time)
	} else {
	    getString(R.string.notExist)
	}
	var makeupHolidayText = ""
	if (makeupHolidayButton.isChecked) {
	    makeupHolidayText = getString(R.string.makeupHoliday)
	}
		    
	// The second line starts with yyyy/MM/dd, so the string sort below puts the rows in date
	// order.
	holidays.add(MultiLineListRowBuilder.create()
	    .addText(holidayName, 20F)
	    .addText(
		timeString + 
		"(" + 
		getDayOfWeekLabel(time.get(GregorianCalendar.DAY_OF_WEEK)) +
		")\t" + 
		formatHolidayLabel(holidayType, month, day, xth, dayOfWeek - 1) +
		"\t" + 
		makeupHolidayText
	    )
	    .setTag("" + prefs.getInt("holidayMaxNum", 0))
	    .setChecked(true))
		
	// All fields go under the same index with the raised count in one apply; holidayDeleted is not
	// written, so the index counts as live.
	val editor = prefs.edit()
	editor.putInt("holidayMaxNum", maxHolidayNum + 1)
	editor.putString("holidayName" + maxHolidayNum, holidayName)
	editor.putInt("holidayType" + maxHolidayNum, holidayType)
	editor.putInt("holidayMonth" + maxHolidayNum, month)
	editor.putInt("holidayDay" + maxHolidayNum, day)
	editor.putInt("holidayX_th" + maxHolidayNum, xth)
	editor.putInt("holidayDayOfWeekType" + maxHolidayNum, dayOfWeek)
	editor.putLong("holidayTime" + maxHolidayNum, timeInMillis)
	editor.putBoolean("holidayEnable" + maxHolidayNum, true)
	editor.putBoolean("makeupHoliday" + maxHolidayNum, makeupHolidayButton.isChecked)
	editor.apply()
	// Sorting reorders rows only; each row keeps its tag, so deletion and the enable save still
	// reach the right keys.
	Collections.sort(holidays, { obj1, obj2 -> 
	    obj1.getText(1).compareTo(obj2.getText(1))
	})
	val adapter = holidayListView.adapter 
	(adapter as MultiLineListRowAdapter).notifyDataSetChanged()
	// Suggests the next default name from the new count.
	holidayNameEdit.setText(getString(R.string.holiday) + prefs.getInt("holidayMaxNum", 1))
    }

    
    lateinit var holidayListView: ListView
    
    
    /**
     * Acts only in delete mode. The row leaves the list but its keys stay; the holidayDeleted flag
     * makes onCreate and scheduleAlarm skip that index, and holidayMaxNum is untouched so later
     * indices keep their numbers.
     */
    private fun onHolidayItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
	if (deleteModeButton.isChecked) {
	    prefs.edit().putBoolean("holidayDeleted" + holidays[position].getTag(0), true).apply()
	    val adapter = parent.adapter as MultiLineListRowAdapter
	    holidays.removeAt(position)
	    adapter.notifyDataSetChanged()
	}
    }
    
	
	/**
	 * Runs from the OK button of the preset dialog; because the screen then closes, the list is
	 * next rebuilt from the new keys when onCreate runs again.
	 */
	private fun onPresetConfirmed(di: DialogInterface, i: Int) {
	    //OKボタン
	    resetHolidayPresets()
	    // The old rows' states must not overwrite the presets when the screen pauses.
	    holidays.clear()
	    (holidayListView.adapter as MultiLineListRowAdapter).notifyDataSetChanged()
		Toast.makeText(this, getString(R.string.holiday_preset_text), Toast.LENGTH_LONG).show()
		finish()
	}
	
	
	/**
	 * There is nothing to undo on cancel; the dialog just closes.
	 */
	private fun onDialogCancelled(di: DialogInterface, i: Int) {
	    //キャンセルボタン
	}
	
	
	
	/**
	 * Removes every key of the indices below the old count, delete flags included, then writes the
	 * thirteen presets from index 0 upward. With a count of 0 the loop does nothing and the
	 * presets simply set the keys.
	 */
	fun resetHolidayPresets() {
	    
	    //既存の予備設定を削除
	    val prefsEditor = prefs.edit()
	    
	    var i = prefs.getInt("holidayMaxNum", 0)
	    while (i > 0) {
		i--
		prefsEditor.remove("holidayMaxNum")
			
		prefsEditor.remove("holidayName" + i)
			
		prefsEditor.remove("holidayType" + i)
			
		prefsEditor.remove("holidayMonth" + i)
				
		prefsEditor.remove("holidayDay" + i)
			  
		prefsEditor.remove("holidayX_th" + i)
			  
		prefsEditor.remove("holidayDayOfWeekType" + i)
		
		prefsEditor.remove("holidayTime" + i)
		
		prefsEditor.remove("holidayEnable" + i)
		
		prefsEditor.remove("holidayDeleted" + i)
		
		prefsEditor.remove("makeupHoliday" + i)
    	}
		
	prefsEditor.apply()
	// The removals are applied first, so these later writes win. Each call sets holidayMaxNum to
	// its index plus one, leaving 13 after the last. Fixed-date presets (type 0) allow a Monday
	// makeup, while the type 1 presets are Mondays (weekday 2) in the given week and do not.
	addPresetHoliday(0, "元日", 0, 1, 1, 1, 1, true)
	addPresetHoliday(1, "成人の日", 1, 1, 1, 2, 2, false)
	addPresetHoliday(2, "建国記念日", 0, 2, 11, 1, 1, true)
	addPresetHoliday(3, "昭和の日", 0, 4, 29, 1, 1, true)
	addPresetHoliday(4, "憲法記念日", 0, 5, 3, 1, 1, true)
	addPresetHoliday(5, "みどりの日", 0, 5, 4, 1, 1, true)
	addPresetHoliday(6, "こどもの日", 0, 5, 5, 1, 1, true)
	addPresetHoliday(7, "海の日", 1, 7, 1, 3, 2, false)
	addPresetHoliday(8, "敬老の日", 1, 9, 1, 3, 2, false)
	addPresetHoliday(9, "体育の日", 1, 10, 1, 2, 2, false)
	addPresetHoliday(10, "文化の日", 0, 11, 3, 1, 1, true)
	addPresetHoliday(11, "勤労感謝の日", 0, 11, 23, 1, 1, true)
	addPresetHoliday(12, "天皇誕生日", 0, 12, 23, 1, 1, true)
	//祝日の予備設定を追加
	}
	
	
	
	/**
	 * Finds the next run of schedule num and sets one wakeup alarm for it. The candidate starts at
	 * today's start time, or tomorrow if that has passed, then moves to the first day whose
	 * weekday bit is set. If bit 7 is set, an enabled holiday falling after now and before the
	 * candidate pulls the candidate onto its date.
	 */
	fun scheduleAlarm(num: String) {
	    val timeStarted = Calendar.getInstance()
		val timerTime = Calendar.getInstance()
		val holiday = Calendar.getInstance()
		val dayOfWeekType = prefs.getInt("scheduleDayOfWeekType" + num, 0)
		var hasFullfilled = false

		timerTime.set(Calendar.HOUR_OF_DAY, prefs.getInt("scheduleStartHour" + num, 0))
		timerTime.set(Calendar.MINUTE, prefs.getInt("scheduleStartMinute" + num, 0))
		// Only the seconds are zeroed; the milliseconds of the current time remain.
		timerTime.set(Calendar.SECOND, 0)
		if (timerTime.timeInMillis < timeStarted.timeInMillis) {
		    timerTime.add(Calendar.DAY_OF_MONTH, 1)
	    }
		
		for (j in 0..6) {
		    // Bit DAY_OF_WEEK - 1 is tested, so bit 0 is Sunday and bit 6 Saturday. With mask 62
		    // (Monday to Friday) and a Saturday candidate, bit 6 is 0, Sunday's bit 0 is 0 and
		    // Monday's bit 1 is 1, so it stops on Monday. At most seven days are tried.
		    if (((dayOfWeekType shr (timerTime.get(Calendar.DAY_OF_WEEK) - 1)) and 1) == 1) {
			hasFullfilled = true
			break
		    } else
			timerTime.add(Calendar.DAY_OF_MONTH, 1) 
		}
		if (((dayOfWeekType shr 7) and 1) == 1) {
		    // With no weekday bit set, the candidate is pushed three years out so any holiday in
		    // that span comes earlier and wins; a mask holding only bit 7 thus runs on holidays
		    // alone.
		    if (!hasFullfilled) {
				timerTime.add(Calendar.YEAR, 3)
			}
			var holidayNum = prefs.getInt("holidayMaxNum", 0)
			// Every index up to holidayMaxNum is scanned; deleted, disabled and non-existent (-1)
			// holidays are skipped.
			for (j in 0..holidayNum - 1) {
			    var isAvailable = true
			    if (prefs.getBoolean("holidayDeleted" + j, false))
					isAvailable = false
				if (!prefs.getBoolean("holidayEnable" + j, false))
					isAvailable = false
				if (prefs.getLong("holidayTime" + j, -1) < 0)
					isAvailable = false
					
					if (isAvailable) {
					    holiday.timeInMillis = prefs.getLong("holidayTime" + j, -1)
				

					// The holiday is compared at the specifiedHour and specifiedMinute of this
					// schedule, but only its year, month and day are copied, so the alarm keeps
					// the schedule's start hour and minute.
					holiday.set(Calendar.HOUR_OF_DAY, prefs.getInt("specifiedHour" + num, 0))
					holiday.set(Calendar.MINUTE, prefs.getInt("specifiedMinute" + num, 0))
					if ((timeStarted.timeInMillis < holiday.timeInMillis) && (holiday.timeInMillis < timerTime.timeInMillis)) {
					    timerTime.set(Calendar.YEAR, holiday.get(Calendar.YEAR))
					    timerTime.set(Calendar.MONTH, holiday.get(Calendar.MONTH))
					    timerTime.set(Calendar.DAY_OF_MONTH, holiday.get(Calendar.DAY_OF_MONTH))
					}
					// With makeup on, a Sunday holiday also offers the following Monday under the
					// same test.
					if (prefs.getBoolean("makeupHoliday" + j, false)) {
					    if (holiday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
						    holiday.add(Calendar.DAY_OF_MONTH, 1)
						    if ((timeStarted.timeInMillis < holiday.timeInMillis) && (holiday.timeInMillis < timerTime.timeInMillis)) {
								timerTime.set(Calendar.YEAR, holiday.get(Calendar.YEAR))
								timerTime.set(Calendar.MONTH, holiday.get(Calendar.MONTH))
								timerTime.set(Calendar.DAY_OF_MONTH, holiday.get(Calendar.DAY_OF_MONTH))
					    }
				}
			    }
			}//if (isAvailable)
			    }
		}
		
		val intent = Intent(this, TimerReceiver::class.java)
		intent.putExtra("timerRun", num)
		// A per-schedule type makes the intents differ for PendingIntent matching, so schedules
		// sharing request code 0 keep separate alarms, while arming the same schedule again
		// replaces its earlier alarm.
		intent.type = "alarm" + num
		val sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
		val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
		am.set(AlarmManager.RTC_WAKEUP, timerTime.timeInMillis, sender)
	}
	
	
	/**
	 * Uses the same date steps as onAddClicked, with passed-in values, writing at the given index
	 * and adding no list row. It sets holidayMaxNum to index + 1, so calls must run in rising
	 * index order for the count to cover them all.
	 */
	fun addPresetHoliday(index: Int, name: String, type: Int, month: Int, day: Int, xth: Int, dayOfWeekType: Int, makeupHoliday: Boolean) {
	//引数：index-通し番号。type-日付の形式。0・1。
	    val now = GregorianCalendar.getInstance() as GregorianCalendar
	    val time = GregorianCalendar(now.get(GregorianCalendar.YEAR), 
					       month - 1, 
					       1,
					       0, 
					       0)//仮月取得
		if (type == 0)
	    	time.set(GregorianCalendar.DAY_OF_MONTH, day)
	    if (type == 1) {
			time.set(GregorianCalendar.DAY_OF_MONTH, 1)
			if (dayOfWeekType < time.get(GregorianCalendar.DAY_OF_WEEK))
				time.add(GregorianCalendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK)
			time.add(GregorianCalendar.DAY_OF_MONTH, dayOfWeekType - time.get(GregorianCalendar.DAY_OF_WEEK))
			time.add(GregorianCalendar.DAY_OF_MONTH, (xth - 1) * 7)
	    }
	    // The keep-or-roll rule is the same as when adding, with the makeup flag this call writes.
	    if ((time.getTimeInMillis() > now.getTimeInMillis() - (86400 * 2) * 1000) 
		 && ((time.getTimeInMillis() > now.getTimeInMillis() - 86400 * 1000)
		  || (makeupHoliday 
		   && (time.get(GregorianCalendar.DAY_OF_WEEK) == Calendar.SUNDAY)))) {
		    //祝日がまだ過ぎていなければ今年のまま
	    } else {
			time.add(GregorianCalendar.YEAR, 1)
			if (type == 0) {
				time.set(GregorianCalendar.DAY_OF_MONTH, day)
			}
			if (type == 1) {
				time.set(GregorianCalendar.DAY_OF_MONTH, 1)
				time.set(GregorianCalendar.MONTH, month - 1)
				if (dayOfWeekType < time.get(GregorianCalendar.DAY_OF_WEEK))
					time.add(
						GregorianCalendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK
					)
				time.add(
					GregorianCalendar.DAY_OF_MONTH, dayOfWeekType - time.get(GregorianCalendar.DAY_OF_WEEK)
				)
				time.add(
					GregorianCalendar.DAY_OF_MONTH, (xth - 1) * 7)
			}
	    }
	    
	    var set = true
	    // As in onAddClicked, leaving the month marks the date as missing and stores -1.
	    if (time.get(GregorianCalendar.MONTH) != month - 1) {
			set = false
	    }
		val timeInMillis: Long = if (set) {
	    	time.timeInMillis
		} else {
			-1L
		}
	    
	    val editor = prefs.edit()
	    editor.putInt("holidayMaxNum", index + 1)
	    editor.putString("holidayName" + index, name)
	    editor.putInt("holidayType" + index, type)
	    editor.putInt("holidayMonth" + index, month)
	    editor.putInt("holidayDay" + index, day)
	    editor.putInt("holidayX_th" + index, xth)
	    editor.putInt("holidayDayOfWeekType" + index, dayOfWeekType)
	    editor.putLong("holidayTime" + index, timeInMillis)
	    editor.putBoolean("holidayEnable" + index, true)
	    editor.putBoolean("makeupHoliday" + index, makeupHoliday)
	    editor.apply()
	}
	
	
	override fun onCreate(savedInstanceState: Bundle?) {
	super.onCreate(savedInstanceState)
	
	//設定ファイルへアクセス
	prefs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    // Multi-process mode has the platform check the file for changes made in another process
	    // even after it is loaded.
	    getSharedPreferences(PREFS_NAME,
				 Context.MODE_MULTI_PROCESS)
	} else {
	    getSharedPreferences(PREFS_NAME,
				 Context.MODE_PRIVATE)
	}

	//画面設定
	requestWindowFeature(Window.FEATURE_NO_TITLE)

	// The requestWindowFeature call above must precede this; a feature requested after content is
	// set throws.
	setContentView(R.layout.holiday_setting_activity)
	
	holidayNameEdit = findViewById<EditText>(R.id.holiday_name_edit)
	// Suggests a default name ending in the current holiday count.
	holidayNameEdit.setText(getString(R.string.holiday) + prefs.getInt("holidayMaxNum", 1))

	holidayTypeGroup = findViewById<RadioGroup>(R.id.radiogroup_holidayType)
	val monthPicker = findViewById<NumberPicker>(R.id.monthPicker)
	val datePicker = findViewById<NumberPicker>(R.id.datePicker)
	val xthPicker = findViewById<NumberPicker>(R.id.x_thPicker)
	val dayOfWeekPicker = findViewById<NumberPicker>(R.id.dayOfWeekPicker)

	val now = Calendar.getInstance()
	
	monthPicker.setMinValue(1)
	monthPicker.setMaxValue(12)
	monthPicker.setValue(now.get(Calendar.MONTH) + 1)
	
	datePicker.setMinValue(1)
	datePicker.setMaxValue(31)
	datePicker.setValue(now.get(Calendar.DAY_OF_MONTH))
	
	xthPicker.setMinValue(1)
	xthPicker.setMaxValue(5)
	// The nth picker allows weeks 1 to 5 and starts at the current week of the month.
	xthPicker.setValue(now.get(Calendar.WEEK_OF_MONTH))
	
	var day_of_week_Picker_content = arrayOf("", "", "", "", "", "", "")
        // Labels 0 to 6 become the display for values 1 to 7, so a shown name sits at value minus
        // one, matching getDayOfWeekLabel.
        for (i in 0..day_of_week_Picker_content.size - 1) {
            day_of_week_Picker_content[i] = getString(resources.getIdentifier("day_of_week$i", "string", this.packageName))
	}
	
	dayOfWeekPicker.setMinValue(1)
	dayOfWeekPicker.setMaxValue(7)
	// Values 1 to 7 match Calendar weekdays, so today's DAY_OF_WEEK is set directly.
	dayOfWeekPicker.setValue(now.get(Calendar.DAY_OF_WEEK))
	dayOfWeekPicker.setDisplayedValues(day_of_week_Picker_content)

	var i = 0
	for (typeButton in typeButtons) {
	    val resourceID = resources.getIdentifier("holiday_type$i",
							   "id",
							   this.packageName)
	    typeButtons[i] = findViewById<RadioButton>(resourceID)
	    // The button found by holiday_type0 or holiday_type1 gets its index as view id, which
	    // onHolidayTypeClick switches on.
	    typeButtons[i]!!.setId(i)
	    typeButtons[i]!!.setOnClickListener {
			v -> onHolidayTypeClick(datePicker, xthPicker, dayOfWeekPicker, v)
	    }
	    i++
	}
	
	// Starts in the type 0 state to match holidayType's initial 0; setChecked below does not fire
	// the click listener.
	datePicker.setEnabled(true)
        xthPicker.setEnabled(false)
        dayOfWeekPicker.setEnabled(false)
        
		
        typeButtons[0]!!.setChecked(true)
	
	makeupHolidayButton = findViewById<ToggleButton>(R.id.makeup_holiday_button)
        // With the same text for both states, only the checked state tells them apart.
        makeupHolidayButton.setTextOn(getString(R.string.makeupHoliday))
        makeupHolidayButton.setTextOff(getString(R.string.makeupHoliday))
        makeupHolidayButton.setChecked(false)
        makeupHolidayButton.setTextColor(-2236963)
	
	deleteModeButton = findViewById<ToggleButton>(R.id.delete_mode_button)
        deleteModeButton.setTextOn(getString(R.string.deleteMode))
        deleteModeButton.setTextOff(getString(R.string.deleteMode))
        deleteModeButton.setChecked(false)
        deleteModeButton.setTextColor(-2236963)
        
	    findViewById<Button>(R.id.add_button).setOnClickListener {
	    v: View -> onAddClicked(monthPicker, datePicker, xthPicker, dayOfWeekPicker, v)
	}
		
		
		//リスト
	var maxHolidayNum = prefs.getInt("holidayMaxNum", 0)
	// Rebuilds rows from the keys, skipping deleted indices, and recomputes each date from its
	// stored rule rather than from the stored timestamp.
	for (j in 0..maxHolidayNum - 1) {
	    val now = GregorianCalendar.getInstance() as GregorianCalendar
	    
	    // Starts from today at midnight in the current year; month and day come from the rule
	    // below.
	    var time = GregorianCalendar.getInstance() as GregorianCalendar
	    time.set(GregorianCalendar.HOUR_OF_DAY, 0)
	    time.set(GregorianCalendar.MINUTE, 0)
	    time.set(GregorianCalendar.SECOND, 0)
	    
            if (prefs.getBoolean("holidayDeleted" + j, false)) {
                continue
	    }
	    val holidayName = prefs.getString("holidayName" + j, "empty")
	    val type = prefs.getInt("holidayType" + j, 0)
	    val month = prefs.getInt("holidayMonth" + j, 1)
	    val day = prefs.getInt("holidayDay" + j, 1)
	    val xth = prefs.getInt("holidayX_th" + j, 1)
	    val dayOfWeek = prefs.getInt("holidayDayOfWeekType" + j, 1)
	    val holidayTimeStamp = prefs.getLong("holidayTime" + j, -1)

	    time.set(GregorianCalendar.MONTH, month - 1)
	    if (type == 0) {
		time.set(GregorianCalendar.DAY_OF_MONTH, day)
	    }
	    if (type == 1) {
		time.set(GregorianCalendar.DAY_OF_MONTH, 1)
		if (dayOfWeek < time.get(GregorianCalendar.DAY_OF_WEEK))
		    time.add(GregorianCalendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK)
		time.add(GregorianCalendar.DAY_OF_MONTH, dayOfWeek - time.get(GregorianCalendar.DAY_OF_WEEK))
		time.add(GregorianCalendar.DAY_OF_MONTH, (xth - 1) * 7)
	    }
		
	    // This uses the same rule as when adding. A rolled date is written back so the stored
	    // timestamp tracks the next occurrence, or -1 where that date does not exist.
	    if ((time.timeInMillis > now.timeInMillis - (86400 * 2) * 1000) 
	    && ((time.timeInMillis > now.timeInMillis - 86400 * 1000) 
	    || (prefs.getBoolean("makeupHoliday" + j, false) 
	    && time.get(GregorianCalendar.DAY_OF_WEEK) == Calendar.SUNDAY))) {
		//祝日がまだ過ぎていなければ今年のまま
	    } else {
		time.add(GregorianCalendar.YEAR, 1)
		
		if (type == 0) {
		    time.set(GregorianCalendar.MONTH, month - 1)
		    time.set(GregorianCalendar.DAY_OF_MONTH, day)
		}
		if (type == 1) {
		    time.set(GregorianCalendar.DAY_OF_MONTH, 1)
		    time.set(GregorianCalendar.MONTH, month - 1)
		    if (dayOfWeek < time.get(GregorianCalendar.DAY_OF_WEEK))
			time.add(GregorianCalendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK)
			time.add(GregorianCalendar.DAY_OF_MONTH, dayOfWeek - time.get(GregorianCalendar.DAY_OF_WEEK))
			time.add(GregorianCalendar.DAY_OF_MONTH, (xth - 1) * 7)
		}

		prefs.edit()
		.putLong("holidayTime" + j, if (time.get(GregorianCalendar.MONTH) != month - 1) -1L else time.timeInMillis)
		.apply()
	    }
	    var timeString = ""
	    if (holidayTimeStamp == -1L) {
			timeString = getString(R.string.notExist)
		} else {
			timeString = SimpleDateFormat("yyyy'/'MM'/'dd").format(time.timeInMillis)
		}
		
		var makeupHolidayString = ""
		if (prefs.getBoolean("makeupHoliday" + j, false))
			makeupHolidayString = getString(R.string.makeupHoliday)
		
		// The tag ties the row to index j, and its checkbox starts from holidayEnable.
		val row = MultiLineListRowBuilder.create()
			.addText(holidayName!!, 20F)
			.addText(
				timeString + 
				"(" + 
				getDayOfWeekLabel(time.get(GregorianCalendar.DAY_OF_WEEK)) +
				")" +
				"\t" + 
				formatHolidayLabel(type, month, day, xth, dayOfWeek - 1) +
				"\t" + 
				makeupHolidayString
			)
			.setTag(j.toString())
			.setChecked(prefs.getBoolean("holidayEnable" + j, false))
		holidays.add(row)
	    }

	// Sorting by the second line, which begins with the date, lists the rows in date order.
	holidays.sortWith(Comparator { obj1, obj2 -> 
	    obj1.getText(1).compareTo(obj2.getText(1))
	})
	holidayListView = findViewById<ListView>(R.id.holidayListView)
	// The adapter holds the holidays list itself, which is why the other methods change it in
	// place and then notify.
	holidayListView.adapter = MultiLineListRowAdapter(
		this, 
		R.layout.com_multiline_row_cb_no_image, 
		holidays
	)
	holidayListView.setItemChecked(0, true)
	registerForContextMenu(holidayListView)
	// Keeps row children from taking focus, so taps reach the item click listener.
	holidayListView.setItemsCanFocus(false)
	holidayListView.setFastScrollEnabled(true)
	    
	holidayListView.setOnItemClickListener { 
	    parent: AdapterView<*>, view: View, position: Int, id: Long ->
	    onHolidayItemClick(parent, view, position, id)
	}
    }
	
	
	/**
	 * Adds only the preset entry; its id is what onOptionsItemSelected checks.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
	val result = super.onCreateOptionsMenu(menu)

	val item: MenuItem =
	    menu.add(0,  MENU_PRESET_ID, 0, getString(R.string.preset))
	item.setIcon(R.drawable.gray_tag)
	return result
    }

    
    /**
     * For the preset item it asks for confirmation before resetHolidayPresets wipes the list; any
     * other item returns false so the platform handles it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
		
		val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
		
		if (item.itemId == MENU_PRESET_ID) {
	    builder.setTitle(getString(R.string.confirmation))
	    builder.setMessage(getString(R.string.confirmation_holiday_preset_text))
	    builder.setPositiveButton(getString(R.string.ok)) {
			di: DialogInterface, i: Int -> onPresetConfirmed(di, i)
	    }
	    builder.setNegativeButton(getString(R.string.cancel)) {
			di: DialogInterface, i: Int -> onDialogCancelled(di, i)
	    }
	    builder.show()
	} else {
	    return false
	}
	return true
    }
	
	
	
    /**
     * Runs on every pause, including the finish after a preset reset. Enabled states are saved
     * first because scheduleAlarm reads holidayEnable; alarms are then set again for each schedule
     * that is not deleted, is enabled, has running equal to 1 and has a stored run time still
     * ahead.
     */
    override fun onPause() {
	super.onPause()
	saveHolidayEnabledStates()
	
	val now: Calendar = Calendar.getInstance()
	val scheduleNum = prefs.getInt("maxNum", 0)
	for (j in 0..scheduleNum - 1) {
	   if (prefs.getBoolean("scheduleDeleted" + j, false))
	   	continue
	   if (!prefs.getBoolean("scheduleEnable" + j, false))
	   	continue
	   val runTime: Calendar = Calendar.getInstance()
	   runTime.timeInMillis = prefs.getLong("runTime" + j, 0)
	   if (runTime.timeInMillis > now.timeInMillis) {
	      if (prefs.getInt("running" + j, 0) == 1) {
	     		scheduleAlarm(j.toString())
	     }
	   }
	}
	
    }
    
    /**
     * Writes each row's checked state to holidayEnable under the row's tag; rows already removed
     * by delete mode are not written.
     */
    fun saveHolidayEnabledStates() {
	for (j in 0..holidays.size - 1) {
	    prefs.edit().putBoolean("holidayEnable" + holidays[j].getTag(0), holidays[j].isChecked()).apply()
	}
    }
}
