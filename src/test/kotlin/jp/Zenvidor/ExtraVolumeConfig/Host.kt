package jp.Zenvidor.ExtraVolumeConfig

import android.app.Application
import android.app.job.JobParameters
import android.os.Bundle
import android.os.PersistableBundle
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Does the host's part in tests: hands recorded service starts to EqService, as Android would. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("PrefrencesFile", Context.MODE_PRIVATE)
    val audio: AudioManager get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    var service: ServiceController<EqService>? = null
        private set
    private var startId = 0

    /** Every start intent recorded so far, handed to one running EqService; returns those intents. */
    fun runServiceStarts(): List<Intent> {
        val handed = ArrayList<Intent>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            handed.add(intent)
            // A service left by an earlier test belongs to another application.
            val running = service?.takeIf { it.get().application === app }
            service = if (running == null) {
                Robolectric.buildService(EqService::class.java, intent).create().startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
        return handed
    }

    fun jobParameters() = JobParameters(null, null, 1, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
}
