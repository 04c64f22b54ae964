/*
 * A WorkManager worker whose doWork reports success at once without doing any work; its companion
 * object is empty.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

class EQServiceWorker (context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

	companion object {
	}

	override fun doWork(): ListenableWorker.Result {
		return ListenableWorker.Result.success()
	}
}
