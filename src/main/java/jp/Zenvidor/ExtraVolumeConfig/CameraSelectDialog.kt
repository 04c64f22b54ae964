/*
 * Lets the user pick a camera app and hands the choice on as an ordered broadcast carrying that
 * app's package and activity names. onCreate sets an empty layout and calls showCameraChooser.
 * That method asks the package manager for every activity that handles the image-capture intent
 * and builds one list row per app, skipping this app's own package. The number of rows decides the
 * outcome: a single camera is sent at once, several open a chooser dialog, and none shows a toast.
 * Every path ends with finish().
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import ui.list.multiline.MultiLineListRow
import ui.list.multiline.MultiLineListRowAdapter
import ui.list.multiline.MultiLineListRowBuilder

class CameraSelectDialog: Activity() {

	/**
	 * Builds the candidate list before any UI appears, so the count is known when the switch below
	 * picks the outcome.
	 */
	private fun showCameraChooser() {

		val myListData = arrayListOf<MultiLineListRow> ()

		val pm = packageManager
		
		/// Intent作成 カメラ起動アプリ一覧取得用
		val intentCameraChooser = Intent()
		intentCameraChooser.setAction("android.media.action.IMAGE_CAPTURE")
		val CameraActivities: List<ResolveInfo> = pm.queryIntentActivities(intentCameraChooser, 0)
		var count = 0
		// Each row stores two tags and one icon; newlines in an app label are replaced by spaces
		// so a multi-line label shows as one line of text.
		for (info in CameraActivities) {
			// Leaves this app out even if it also answers the capture intent, so it can never
			// choose itself.
			if (info.activityInfo.packageName == this.getString(R.string.app_package)) {
				continue
			}
			// アプリのパッケージ名とクラス名
			myListData.add(MultiLineListRowBuilder.create()
				.setTag(info.activityInfo.packageName)
				.setTag(info.activityInfo.name)
				.addText(Regex("\n").replace(info.loadLabel(pm).toString(), " "), 20.0f)
				.addIcon(info.activityInfo.loadIcon(pm))
			)
			// Grows together with myListData, so count always equals the number of rows and the
			// index used below is valid.
			count++
		}

		val inflater = LayoutInflater.from(this)

		val builder = android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
		val ldrow = inflater.inflate(R.layout.my_list_dialog, null)
		// A weight of 1.0 lets the list take the free height inside the dialog.
		val lparams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			1.0f
		)
		ldrow.layoutParams = lparams

		val listView = ldrow.findViewById<ListView>(R.id.listView)
		listView.adapter = MultiLineListRowAdapter(this, R.layout.com_multiline_row, myListData)
		listView.setFastScrollEnabled(true)
		// i is the clicked row's position in myListData, because the adapter was built from that
		// same list.
		listView.setOnItemClickListener({ adapterView, view, i, l ->
			val intent = Intent().apply {
				action = "jp.Zenvidor.ExtraVolumeConfig_EXTRAVOLUMECONFIG_ACTION_MYCAMERA"
				// Tag 0 holds the package name and tag 1 the activity name, in the order
				// they were added above.
				putExtra("packageName", myListData[i].getTag(0))
				putExtra("name", myListData[i].getTag(1))
			}
			// No receiver permission is given, so any receiver for this action gets it; finish()
			// then closes the activity.
			sendOrderedBroadcast(intent, null)
			finish()
		})
		builder.apply {
			// Closing the dialog also ends the activity, so no empty window is left behind.
			setOnCancelListener{
				finish()
			}
			setView(ldrow)
			setTitle(this@CameraSelectDialog.getString(R.string.select))
			setIcon(R.drawable.icon)
		}
		
		// For example, one camera app other than this one gives count 1 and sends row 0 without
		// showing the dialog, three give the chooser, and zero give the toast.
		when (count) {
		1 -> {
			val intent = Intent().apply {
				action = "jp.Zenvidor.ExtraVolumeConfig_EXTRAVOLUMECONFIG_ACTION_MYCAMERA"
				putExtra("packageName", myListData[0].getTag(0))
				putExtra("name", myListData[0].getTag(1))
			}
			sendOrderedBroadcast(intent, null)
			finish()
		}
		in 2 .. Int.MAX_VALUE -> {
			builder.show()
		}
		else -> { // カメラアプリが無い場合error
			Toast.makeText(this@CameraSelectDialog, this.getString(R.string.not_found_camera_app),Toast.LENGTH_SHORT).show()
			finish()
		}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		/// カメラが複数ある場合の選択ダイアログ
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		// The empty layout only serves as a host for the dialog or toast.
		setContentView(R.layout.empty)
		showCameraChooser()
		
	}

	override fun onResume() {
		super.onResume()

	}
}
