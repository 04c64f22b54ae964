/*
 * Lets the user build a list of timed preset switches, keeps them in shared preferences, and hands
 * the alarm work to EQMethods. Each schedule is stored under keys ending in an integer index, and
 * "maxNum" holds the next free index. Deleting a schedule only flags its index, so indices are
 * never reused, and each list row carries its index as a string tag. onCreate wires the day
 * checkboxes, time pickers and preset radio group that form the entry form, then restores and
 * sorts the rows and seeds the holiday entries once. Rows that are added, deleted or toggled are
 * written back, and the timer is rebuilt after deletions and on every pause.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.Switch

import ui.list.multiline.MultiLineListRow
import ui.list.multiline.MultiLineListRowAdapter
import ui.list.multiline.MultiLineListRowBuilder

import jp.Zenvidor.ExtraVolumeConfig.equalizer.EQMethods

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

//スケジューラ設定画面
class ScheduleActivity : Activity() {
    /**
     * When checked, a plain tap on a row deletes it at once instead of opening the load/delete
     * dialog.
     */
    private lateinit var deleteModeButton: CheckBox
    lateinit var sp: SharedPreferences
    private lateinit var contentsView: ListView
    /**
     * Backing list for the ListView adapter; onCreate reassigns it before the adapter is created,
     * so the adapter holds that second list.
     */
    private var scheduleRows = ArrayList<MultiLineListRow>()
    /**
     * Gives two-digit 24-hour text, so comparing row titles as strings orders them by time; for
     * example "09:05" sorts before "18:30".
     */
    private val timeFormat = SimpleDateFormat("HH:mm")
    /**
     * Nine day checkboxes indexed 0 to 8; box i stands for bit i of the stored day mask.
     */
    private val dayChecks = arrayOfNulls<CheckBox>(9)
    private lateinit var hourPicker: NumberPicker
    private lateinit var minutePicker: NumberPicker
    private lateinit var scheduleEnableSwitch: Switch
    /**
     * Set by onCreateContextMenu and read by onContextItemSelected, so a menu item can only be
     * handled after its menu was built.
     */
    private lateinit var info: AdapterView.AdapterContextMenuInfo
    private lateinit var radioGroup1: RadioGroup
    private val colors = intArrayOf(-15650031, -13430511)
    /**
     * Handles the alarm side; cancelTimer and setTimer are called around each deletion so the
     * timer follows the stored schedules.
     */
    private val m_schedule = EQMethods()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.schedule_activity)
        // MODE_MULTI_PROCESS makes later reads reload the file if another process changed it;
        // older platforms fall back to private mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) sp = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS) else sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        radioGroup1 = findViewById(R.id.radiogroup1)
        // Preselects the first preset; setDialogValues below may change it again.
        radioGroup1.check(R.id.radiobutton_to_preset1)
        // Finds each checkbox and its label by a name built from the index; box 8 takes its label
        // from the day_of_week9 string, while getDayOfWeekName uses day_of_week8 for bit 8.
        for (i in 0..8) {
            val id: Int
            val day: String
            id = resources.getIdentifier("day_of_week" + i + "_enable", "id", packageName)
            if (i == 8) {
                day = getString(resources.getIdentifier("day_of_week" + (1 + i), "string", packageName))
            } else {
                day = getString(resources.getIdentifier("day_of_week" + i, "string", packageName))
            }
            val enableCheck = findViewById<CheckBox>(id)
            this.dayChecks[i] = enableCheck
            enableCheck.setText(day)
            // Replaces the view id with the index, so the click listener can tell boxes 7 and 8
            // apart through getId.
            enableCheck.setId(i)
            enableCheck.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // 7番と8番のチェックは同時に選択できない
                    when (enableCheck.getId()) {
                        7 -> {
                            dayChecks[8]!!.setChecked(false)
                        }
                        8 -> {
                            dayChecks[7]!!.setChecked(false)
                        }
                    }
                }
            })
        }
        //「祝日設定」ボタンの設定
        val holidayListButton = findViewById<Button>(R.id.holidayListButton)
        holidayListButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent()
                intent.setClassName("jp.Zenvidor.ExtraVolumeConfig", "jp.Zenvidor.ExtraVolumeConfig.HolidaySettingActivity")
                startActivity(intent)
            }
        })
        //時刻設定ピッカーの設定
        val calendar = Calendar.getInstance()
        hourPicker = findViewById<NumberPicker>(R.id.hourPicker)
        this.minutePicker = findViewById<NumberPicker>(R.id.minutePicker)
        this.hourPicker.setMinValue(0)
        this.hourPicker.setMaxValue(23)
        this.minutePicker.setMinValue(0)
        this.minutePicker.setMaxValue(59)
        //現在時刻でダイアログを初期化
        val startHour = calendar.get(Calendar.HOUR_OF_DAY)
        val startMinute = calendar.get(Calendar.MINUTE)
        // The form starts at the current time with the first preset and mask 127, which sets bits
        // 0 to 6 and so checks boxes 0 through 6.
        setDialogValues(PRE_CUSTOM1, defaultDayOfWeekMask, startHour, startMinute)
        //スケジューラ「追加」ボタンの設定
        val addButton = findViewById<Button>(R.id.add_button)
        addButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stays empty if no known radio button is checked, and getPresetName shows that as
                // an empty name.
                var presetButtonKey = ""
                when (radioGroup1.getCheckedRadioButtonId()) {
                    R.id.radiobutton_to_preset1 -> presetButtonKey = PRE_CUSTOM1
                    R.id.radiobutton_to_preset2 -> presetButtonKey = PRE_CUSTOM2
                    R.id.radiobutton_to_preset3 -> presetButtonKey = PRE_CUSTOM3
                    R.id.radiobutton_to_preset4 -> presetButtonKey = PRE_MANNER
                    R.id.radiobutton_to_preset5 -> presetButtonKey = PRE_SILENT
                    R.id.radiobutton_to_preset6 -> presetButtonKey = PRE_HEADSET
                    R.id.radiobutton_to_preset7 -> presetButtonKey = PRE_BLUETOOTH
                }
                var dayOfWeekType = 0
                var i = 0
                // Builds the day mask; with boxes 0 and 2 checked, 1 or 4 gives 5.
                while (i < 9) {
                    if (dayChecks[i]!!.isChecked()) dayOfWeekType = dayOfWeekType or (1 shl i)
                    i++
                }
                // Year, month and day are dummies; only hour and minute reach the "HH:mm" title.
                val calendar1 = GregorianCalendar(0, 0, 0, hourPicker.getValue(), minutePicker.getValue())
                val titleStr = timeFormat.format(calendar1.getTime())
                val dayOfWeekStr = getDayOfWeekName(dayOfWeekType)
                val presetStr = getPresetName(presetButtonKey)
                // The tag is the current maxNum, the same index saveSchedule writes under next, so
                // later enable and delete actions find this row's keys.
                scheduleRows.add(MultiLineListRowBuilder.create().addText(titleStr, 20f).addText(dayOfWeekStr, 14f).addText(presetStr, 14f).setTag("" + sp.getInt("maxNum", 0)).setChecked(true))
                val num = sp.getInt("maxNum", 0)
                // saveSchedule raises maxNum to num + 1, so the next added row gets a fresh index.
                saveSchedule(num, hourPicker.getValue(), minutePicker.getValue(), presetButtonKey, dayOfWeekType)
                //スケジューラ内容をソートする
                scheduleRows.sortWith(object : Comparator<MultiLineListRow> {
                    override fun compare(arg0: MultiLineListRow, arg1: MultiLineListRow): Int {
                        return arg0.getText(0).compareTo(arg1.getText(0))
                    }
                })
                (contentsView.getAdapter() as MultiLineListRowAdapter).notifyDataSetChanged()
            }
        })
        //削除モードの設定
        deleteModeButton = findViewById<CheckBox>(R.id.delete_mode_button)
        deleteModeButton.setText(getString(R.string.delete_mode))
        deleteModeButton.setChecked(false)
        deleteModeButton.setTextColor(-2236963)
        //"s_"は一時的に定義したオブジェクトの意味
        //スケジュールの復元
        scheduleRows = ArrayList()
        val size = sp.getInt("maxNum", 0)
        var s_calendar: Calendar
        var titleStr: String
        var s_dayOfWeekStr: String
        var s_presetStr: String
        run {
            var i = 0
            while (i < size) {
                if (!sp.getBoolean("scheduleDeleted$i", false)) {
                    s_calendar = GregorianCalendar(0, 0, 0, sp.getInt("scheduleStartHour$i", 0), sp.getInt("scheduleStartMinute$i", 0))
                    titleStr = timeFormat.format(s_calendar.getTime())
                    s_dayOfWeekStr = getDayOfWeekName(sp.getInt("scheduleDayOfWeekType$i", 0))
                    s_presetStr = getPresetName(sp.getString("schedulePresetKey$i", ""))
                    // The tag keeps the storage index, which differs from the list position once
                    // rows are sorted or deleted.
                    scheduleRows.add(MultiLineListRowBuilder.create().addText(titleStr, 20f).addText(s_dayOfWeekStr, 14f).addText(s_presetStr, 14f).setTag("" + i).setChecked(sp.getBoolean("scheduleEnable$i", false)))
                }
                ++i
            }
        }
        //スケジューラ内容をソート
        scheduleRows.sortWith(object : Comparator<MultiLineListRow> {
            override fun compare(arg0: MultiLineListRow, arg1: MultiLineListRow): Int {
                return arg0.getText(0).compareTo(arg1.getText(0))
            }
        })
        //スケジュール有効スイッチの設定
        scheduleEnableSwitch = findViewById(R.id.schedule_enable_switch)
        // Global on/off flag, separate from each row's own enable checkbox.
        scheduleEnableSwitch.setChecked(sp.getBoolean("checkbox_schedule_enable", false))
        //スイッチの状態に応じて文字色を変更
        if (scheduleEnableSwitch.isChecked()) scheduleEnableSwitch.setTextColor(resources.getColor(R.color.category_text_color)) else scheduleEnableSwitch.setTextColor(-5592406)
        scheduleEnableSwitch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sp.edit()
                editor.putBoolean("checkbox_schedule_enable", scheduleEnableSwitch.isChecked())
                editor.apply()
                if (scheduleEnableSwitch.isChecked()) scheduleEnableSwitch.setTextColor(resources.getColor(R.color.category_text_color)) else scheduleEnableSwitch.setTextColor(-5592406)
            }
        })
        //リストビュー(スケジュール)
        contentsView = findViewById<ListView>(R.id.scheduleListView)
        contentsView.setAdapter(MultiLineListRowAdapter(this, R.layout.com_multiline_row_cb, scheduleRows))
        registerForContextMenu(contentsView)
        this.contentsView.setItemChecked(0, true)
        this.contentsView.setItemsCanFocus(false)
        this.contentsView.setFastScrollEnabled(true)
        this.contentsView.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                return true
            }
        })
        this.contentsView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) { //削除モードに対応
                // In delete mode the stored entry is flagged and the timer is rebuilt from the
                // remaining keys before the row is dropped; the tag is read before removeAt shifts
                // the positions.
                if (deleteModeButton.isChecked()) {
                    disableSchedule(scheduleRows[position].getTag(0).toInt())
                    val adapter = parent.getAdapter() as MultiLineListRowAdapter
                    m_schedule.cancelTimer(this@ScheduleActivity)
                    m_schedule.setTimer(this@ScheduleActivity, sp)
                    scheduleRows.removeAt(position)
                    adapter.notifyDataSetChanged()
                } else {
                    val items = arrayOf<String>(getString(R.string.load), getString(R.string.delete))
                    // Choice 0 loads the row's stored values into the form; choice 1 deletes the
                    // row the same way delete mode does.
                    val listener = DialogInterface.OnClickListener { _, which ->
                        if (which == 0) {
                            val row_num = scheduleRows[position].getTag(0).toInt()
                            // Falls back to the first preset, mask 127 and 00:00 when a key is
                            // missing.
                            setDialogValues(sp.getString("schedulePresetKey$row_num", "set00"), sp.getInt("scheduleDayOfWeekType$row_num", defaultDayOfWeekMask), sp.getInt("scheduleStartHour$row_num", 0), sp.getInt("scheduleStartMinute$row_num", 0))
                        } else if (which == 1) {
                            //削除してタイマーを再設定
                            disableSchedule(scheduleRows[position].getTag(0).toInt())
                            m_schedule.cancelTimer(this@ScheduleActivity)
                            m_schedule.setTimer(this@ScheduleActivity, sp)
                            val adapter = contentsView.getAdapter() as MultiLineListRowAdapter
                            scheduleRows.removeAt(position)
                            adapter.notifyDataSetChanged()
                        }
                    }

                    val dialog = ListDialogFragment()
                    dialog.setTitle(scheduleRows[position].getText(0)).setItems(items).setListener(listener).show(getFragmentManager(), "test_dialog")
                }
            }
        })
        // Seeds the default holidays only on the first run; the flag is then cleared, so later
        // runs do not overwrite the entries.
        if (sp.getBoolean("firstHolidaySetting", true)) {
            addDefaultHolidays()
            sp.edit().putBoolean("firstHolidaySetting", false).apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
    }

    override fun onPause() {
        super.onPause()
        // Enable states are saved before setTimer, so the timer is built from the checkbox states
        // the user left.
        saveScheduleEnables()
        m_schedule.setTimer(this@ScheduleActivity, sp)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    //各スケジュールの有効状態を保存
    private fun saveScheduleEnables() {
        // Writes each visible row's checkbox under "scheduleEnable" plus its tag; deleted indices
        // have no row and keep their false value.
        for (i in scheduleRows.indices) sp.edit().putBoolean("scheduleEnable" + scheduleRows[i].getTag(0), scheduleRows[i].isChecked()).apply()
    }

    /**
     * Writes both flags; commit stores them synchronously before the callers rebuild the timer
     * from these keys.
     */
    fun disableSchedule(i: Int) {
        val editor = sp.edit()
        editor.putBoolean("scheduleEnable$i", false)
        editor.putBoolean("scheduleDeleted$i", true)
        editor.commit()
    }

    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo)
        info = menuInfo as AdapterView.AdapterContextMenuInfo
        menu.setHeaderTitle(scheduleRows[info.position].getText(0))
        menu.add(0, LOADID, 0, getString(R.string.load))
        menu.add(0, DELETEID, 0, getString(R.string.delete))
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.itemId == LOADID) {
            val row_num = scheduleRows[info.position].getTag(0).toInt()
            setDialogValues(sp.getString("schedulePresetKey$row_num", "set00"), sp.getInt("scheduleDayOfWeekType$row_num", defaultDayOfWeekMask), sp.getInt("scheduleStartHour$row_num", 0), sp.getInt("scheduleStartMinute$row_num", 0))
            return true
        } else if (item.itemId == DELETEID) {
            // This path cancels only the alarm for this row's index rather than rebuilding the
            // whole timer.
            disableSchedule(scheduleRows[info.position].getTag(0).toInt())
            cancelAlarm(scheduleRows[info.position].getTag(0))
            val adapter = contentsView.getAdapter() as MultiLineListRowAdapter
            scheduleRows.removeAt(info.position)
            adapter.notifyDataSetChanged()
            return true
        }
        return super.onContextItemSelected(item)
    }

    //ダイアログに値をセット
    fun setDialogValues(presetKey: String?, daysOfWeek: Int, hourOfDay: Int, minute: Int) {
        var i: Int
        var id = 0
        when (presetKey) {
            PRE_CUSTOM1 -> id = R.id.radiobutton_to_preset1
            PRE_CUSTOM2 -> id = R.id.radiobutton_to_preset2
            PRE_CUSTOM3 -> id = R.id.radiobutton_to_preset3
            PRE_MANNER -> id = R.id.radiobutton_to_preset4
            PRE_SILENT -> id = R.id.radiobutton_to_preset5
            PRE_HEADSET -> id = R.id.radiobutton_to_preset6
            PRE_BLUETOOTH -> id = R.id.radiobutton_to_preset7
            else -> {
            }
        }
        if (id != 0) radioGroup1.check(id)
        i = 0
        while (i < 9) {
            dayChecks[i]!!.isChecked = daysOfWeek shr i and 1 == 1
            i++
        }
        hourPicker.value = hourOfDay
        minutePicker.value = minute
    }

    //プリセット名を取得
    fun getPresetName(presetKey: String?): String {
        var presetName = ""
        when (presetKey) {
            PRE_CUSTOM1 -> presetName = getString(R.string.preset_custom1_text)
            PRE_CUSTOM2 -> presetName = getString(R.string.preset_custom2_text)
            PRE_CUSTOM3 -> presetName = getString(R.string.preset_custom3_text)
            PRE_MANNER -> presetName = getString(R.string.preset_manner_text)
            PRE_SILENT -> presetName = getString(R.string.preset_silent_text)
            PRE_HEADSET -> presetName = getString(R.string.preset_headset_text)
            PRE_BLUETOOTH -> presetName = getString(R.string.preset_bluetooth_text)
            else -> {
            }
        }
        return presetName
    }

    //ビットが立っている曜日名を空白区切りで連結
    fun getDayOfWeekName(dayOfWeekType: Int): String {
        var i: Int
        var day = ""
        i = 0
        while (i < 9) {
            if (dayOfWeekType shr i and 1 == 1) {
                day = day + getString(resources.getIdentifier("day_of_week" + i, "string", packageName)) + " "
            }
            i++
        }
        return day
    }

    //スケジュールを保存
    fun saveSchedule(rowNumber: Int, startHour: Int, startMinute: Int, key: String, dayOfWeekType: Int) {
        val editor = sp.edit()
        editor.putBoolean("scheduleEnable$rowNumber", true)
        editor.putBoolean("scheduleDeleted$rowNumber", false)
        editor.putInt("scheduleStartHour$rowNumber", startHour)
        editor.putInt("scheduleStartMinute$rowNumber", startMinute)
        editor.putString("schedulePresetKey$rowNumber", key)
        editor.putInt("scheduleDayOfWeekType$rowNumber", dayOfWeekType)
        editor.putInt("maxNum", rowNumber + 1)
        editor.apply()
    }

    /**
     * Rebuilds a broadcast intent with the same receiver and the MIME type "alarm" plus the index.
     * PendingIntent matching ignores extras but compares the type, so the type is what tells one
     * row's alarm from another's.
     */
    private fun cancelAlarm(rowNumber: String?) {
        val intent = Intent(this, TimerReceiver::class.java)
        intent.putExtra("timerRun", rowNumber)
        intent.setType("alarm$rowNumber")
        val alarmSender = PendingIntent.getBroadcast(this, 0, intent, 0)
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            am.cancel(alarmSender)
        } catch (e: Exception) {
            DebugLog.logError(TAG, "AlarmManager update was not canceled. $e")
        }
    }

    //日本語環境では祝日の初期値を登録
    private fun addDefaultHolidays() {
        // Only a Japanese default locale gets the thirteen built-in entries.
        if (Locale.getDefault().getISO3Language() == "jpn") {
            // Arguments are index, name, type, month, day, week number, weekday and makeup flag;
            // type 0 entries use the month and day, and type 1 entries use the week number and
            // weekday.
            addHoliday(0, "\u5143\u65e5", 0, 1, 1, 1, 1, true)
            addHoliday(1, "\u6210\u4eba\u306e\u65e5", 1, 1, 1, 2, 2, false)
            addHoliday(2, "\u5efa\u56fd\u8a18\u5ff5\u65e5", 0, 2, 11, 1, 1, true)
            addHoliday(3, "\u662d\u548c\u306e\u65e5", 0, 4, 29, 1, 1, true)
            addHoliday(4, "\u61b2\u6cd5\u8a18\u5ff5\u65e5", 0, 5, 3, 1, 1, true)
            addHoliday(5, "\u307f\u3069\u308a\u306e\u65e5", 0, 5, 4, 1, 1, true)
            addHoliday(6, "\u3053\u3069\u3082\u306e\u65e5", 0, 5, 5, 1, 1, true)
            addHoliday(7, "\u6d77\u306e\u65e5", 1, 7, 1, 3, 2, false)
            addHoliday(8, "\u656c\u8001\u306e\u65e5", 1, 9, 1, 3, 2, false)
            addHoliday(9, "\u4f53\u80b2\u306e\u65e5", 1, 10, 1, 2, 2, false)
            addHoliday(10, "\u6587\u5316\u306e\u65e5", 0, 11, 3, 1, 1, true)
            addHoliday(11, "\u52e4\u52b4\u611f\u8b1d\u306e\u65e5", 0, 11, 23, 1, 1, true)
            addHoliday(12, "\u5929\u7687\u8a95\u751f\u65e5", 0, 12, 23, 1, 1, true)
        }
    }

    //祝日を登録 (type 0: 月日指定, type 1: 第n週の曜日指定)
    fun addHoliday(index: Int, name: String, type: Int, month: Int, day: Int, weekNumber: Int, dayOfWeek: Int, makeupHoliday: Boolean) {
        val now = GregorianCalendar.getInstance() as GregorianCalendar
        val monthIndex = month - 1
        // Starts at the first of the month in the current year; month is 1-based here, while
        // Calendar months are 0-based.
        val holiday = GregorianCalendar(now.get(Calendar.YEAR), monthIndex, 1, 0, 0)
        if (type == 0) {
            holiday.set(Calendar.DAY_OF_MONTH, day)
        }
        if (type == 1) {
            holiday.set(Calendar.DAY_OF_MONTH, 1)
            // Moves to the first matching weekday on or after the 1st. If the 1st is a Wednesday
            // (4) and Monday (2) is wanted, adding 7 reaches the 8th and adding 2 - 4 reaches
            // Monday the 6th; week number 2 then adds 7 for the 13th.
            if (dayOfWeek < holiday.get(Calendar.DAY_OF_WEEK)) {
                holiday.add(Calendar.DAY_OF_MONTH, 7)
            }
            holiday.add(Calendar.DAY_OF_MONTH, dayOfWeek - holiday.get(Calendar.DAY_OF_WEEK))
            holiday.add(Calendar.DAY_OF_MONTH, (weekNumber - 1) * 7)
        }
        val current = GregorianCalendar.getInstance() as GregorianCalendar
        //過ぎた祝日は翌年の日付にする
        if (holiday.timeInMillis <= current.timeInMillis - 2 * DateUtils.DAY_IN_MILLIS || holiday.timeInMillis <= current.timeInMillis - DateUtils.DAY_IN_MILLIS
                && (!makeupHoliday || holiday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
            // The date is recomputed after the year change because the nth weekday falls on a
            // different date each year.
            holiday.add(Calendar.YEAR, 1)
            if (type == 0) {
                holiday.set(Calendar.DAY_OF_MONTH, day)
            }
            if (type == 1) {
                holiday.set(Calendar.DAY_OF_MONTH, 1)
                holiday.set(Calendar.MONTH, monthIndex)
                if (dayOfWeek < holiday.get(Calendar.DAY_OF_WEEK)) {
                    holiday.add(Calendar.DAY_OF_MONTH, 7)
                }
                holiday.add(Calendar.DAY_OF_MONTH, dayOfWeek - holiday.get(Calendar.DAY_OF_WEEK))
                holiday.add(Calendar.DAY_OF_MONTH, (weekNumber - 1) * 7)
            }
        }
        //月をまたいだ場合は -1
        val holidayTime = if (holiday.get(Calendar.MONTH) != monthIndex) -1L else holiday.timeInMillis
        val editor = sp.edit()
        // holidayMaxNum holds one past the highest index written, like maxNum does for schedules.
        editor.putInt("holidayMaxNum", index + 1)
        editor.putString("holidayName$index", name)
        editor.putInt("holidayType$index", type)
        editor.putInt("holidayMonth$index", month)
        editor.putInt("holidayDay$index", day)
        editor.putInt("holidayX_th$index", weekNumber)
        editor.putInt("holidayDayOfWeekType$index", dayOfWeek)
        editor.putLong("holidayTime$index", holidayTime)
        editor.putBoolean("holidayEnable$index", true)
        editor.putBoolean("makeupHoliday$index", makeupHoliday)
        editor.apply()
    }

    companion object {
        /**
         * The file name and preset keys are written into saved data and compared against it, so
         * changing them would stop existing entries from matching.
         */
        private const val PREFS_NAME = "PrefrencesFile"
        private const val PRE_MANNER = "manner"
        private const val PRE_BLUETOOTH = "bluetooth"
        private const val PRE_HEADSET = "headset"
        private const val PRE_SILENT = "silent"
        private const val PRE_CUSTOM1 = "set00"
        private const val PRE_CUSTOM2 = "set01"
        private const val PRE_CUSTOM3 = "set02"
        private const val alarmId = 1001
        private var TAG = "ScheduleActivity"
        //コンテキストメニュー項目ID
        private val LOADID = 0
        private val DELETEID = 1
        private const val defaultDayOfWeekMask = 127
    }
}
