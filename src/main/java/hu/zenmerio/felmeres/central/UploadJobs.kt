/*
 * Schedules the survey upload service through JobScheduler, either as a one-off run as soon as
 * allowed or as a persisted 15-minute periodic job. The network constraint follows the wifi_only
 * setting.
 */
package hu.zenmerio.felmeres.central

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.NetworkRequest
import android.os.Build

object UploadJobs {
    fun schedule(context: Context, now: Boolean = false) {
        val prefs = context.getSharedPreferences("central_settings", Context.MODE_PRIVATE)
        // The one-off and the periodic upload use separate job ids so they don't replace each other
        val builder = JobInfo.Builder(if (now) 4202 else 4201, ComponentName(context, SurveyUploadService::class.java))
        // wifi_only defaults to true, but Wi-Fi is required only on API 28 and later; older
        // devices accept any network.
        if (prefs.getBoolean("wifi_only", true) && Build.VERSION.SDK_INT >= 28) builder.setRequiredNetwork(NetworkRequest.Builder().addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI).build())
        else builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // A one-off job waits at least 1 ms. The periodic job repeats every 900,000 ms (15
        // minutes) and is kept across reboots.
        if (now) builder.setMinimumLatency(1) else builder.setPeriodic(15 * 60_000L).setPersisted(true)
        context.getSystemService(JobScheduler::class.java).schedule(builder.build())
    }
}
