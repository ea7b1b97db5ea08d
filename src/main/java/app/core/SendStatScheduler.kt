/*
 * Schedules SendStatWorker through WorkManager as an hourly periodic job plus a one-off run, each
 * under a unique name that also serves as its tag. scheduleIfNeeded is the entry point. It cancels
 * everything when no user id is stored and otherwise makes sure both jobs exist.
 */
package app.core

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.util.SendStatWorker

class SendStatScheduler(private val mContext: Context) {

    fun schedule(oneTime: Boolean = false) {
        if (oneTime) {
            val uploadWorkRequest = OneTimeWorkRequest.Builder(SendStatWorker::class.java)
                .addTag("TAG_SEND_STAT_ONE_TIME")
                .build()
            // Under KEEP, a pending job with the same name stays as it is and the new request is
            // dropped.
            WorkManager.getInstance(mContext).enqueueUniqueWork(
                "TAG_SEND_STAT_ONE_TIME",
                ExistingWorkPolicy.KEEP,
                uploadWorkRequest
            )
        } else {
            val uploadWorkRequest = PeriodicWorkRequest.Builder(SendStatWorker::class.java, 1, TimeUnit.HOURS)
                .addTag("TAG_SEND_STAT_PERIODICALLY")
                .build()
            WorkManager.getInstance(mContext).enqueueUniquePeriodicWork(
                "TAG_SEND_STAT_PERIODICALLY",
                ExistingPeriodicWorkPolicy.KEEP,
                uploadWorkRequest
            )
        }
    }

    fun cancelAll() {
        WorkManager.getInstance(mContext).cancelUniqueWork("TAG_SEND_STAT_PERIODICALLY")
        WorkManager.getInstance(mContext).cancelUniqueWork("TAG_SEND_STAT_ONE_TIME")
        // Cancelling by tag also catches work that carries these tags but was enqueued without the
        // unique name.
        WorkManager.getInstance(mContext).cancelAllWorkByTag("TAG_SEND_STAT_PERIODICALLY")
        WorkManager.getInstance(mContext).cancelAllWorkByTag("TAG_SEND_STAT_ONE_TIME")
    }

    fun scheduleIfNeeded() {
        if (MyAppsTimeApplication.instance.preferences.userId.length == 0) {
            cancelAll()
            return
        }
        // get() blocks the calling thread until WorkManager returns the list.
        val workers = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("TAG_SEND_STAT_PERIODICALLY").get()
        var isWorking = false
        for (worker in workers) {
            if (worker.state == WorkInfo.State.RUNNING || worker.state == WorkInfo.State.ENQUEUED) {
                isWorking = true
                break
            }
        }
        // The periodic job is enqueued only when none is running or enqueued. The one-off run is
        // requested every time, and KEEP drops it while one is still pending.
        if (!isWorking) schedule()
        schedule(true)
    }
}
