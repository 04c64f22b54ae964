/*
 * A job service that, whenever the scheduler runs it, starts EqService with the keep-service
 * action and the service's tag. The job does nothing else and reports itself finished right away.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build

class KeepMySelfJobService: JobService() {

	companion object {
		private const val jobTag = "TimerJobService"
		private const val prefsFileName = "PrefrencesFile"
	}

	private val intervalMillis = 60 * 1000

	/**
	 * On API 26 and above the service must be started as a foreground service, and the system then
	 * expects it to call startForeground soon.
	 */
	fun startServiceCompat(context: Context, serviceIntent: Intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 26以上なら引数にContextを付けて startForegroundServiceを呼び出します。
			context.startForegroundService(serviceIntent)
		} else {
			// それ以下は今までのように startService を呼びます
			context.startService(serviceIntent)
		}
	}

	override fun onStartJob(params: JobParameters): Boolean {
		val intent = Intent(baseContext, EqService::class.java).apply {
			putExtra("eventnum0", 0)
			setAction("jp.Zenvidor.ExtraVolumeConfig_EXTRAVOLUMECONFIG_KEEP_SERVICE_MYSELF")
			putExtra("TAG", EqService.TAG)
		}
		startServiceCompat(baseContext, intent)
		// Returning false tells the scheduler the job is already done, because its work was only
		// to send the start request.
		return false
	}

	override fun onStopJob(params: JobParameters): Boolean {
		// False asks the scheduler not to reschedule the job when it is stopped.
		return false
	}
}
