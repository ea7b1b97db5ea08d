/*
 * Runs as a WorkManager job. It first loads the week's usage entries and sends every entry's time
 * in one blocking request. The response names the packages the server lacks, and for each matching
 * entry the icon is written to the cache and uploaded. The returned address is kept on an
 * UpdatedAppItem, and the names and addresses are then sent in a single batch. Every network call
 * blocks on its first emission, so the steps run strictly in order on the worker's thread.
 */
package org.dradavia.myappstimelite.util

import android.content.Context
import androidx.core.graphics.drawable.toBitmap
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.MediaHelper
import app.core.UpdatedAppItem
import app.stats.model.StatPeriod
import app.usage.UsageStatsLoader
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AppTimeRequestItem
import org.dradavia.myappstimelite.model.AppsTimeRequest
import org.dradavia.myappstimelite.model.UpdatedAppsInfoDataItem
import org.dradavia.myappstimelite.model.UpdatedAppsInfoItem

/**
 * Sends the week's per-app times to the server, then the names and icons of the apps the server
 * does not know yet.
 */
class SendStatWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val repository = MyAppsTimeApplication.instance.mRestApiHelper
        // Stats are loaded before the try, so an exception here leaves doWork instead of becoming
        // a retry.
        val entries = UsageStatsLoader(applicationContext).queryStats(StatPeriod.WEEK, false)
        return try {
            // A null package name is sent as an empty string rather than dropping the entry.
            val request = AppsTimeRequest(entries.map { AppTimeRequestItem(it.packageName ?: "", it.time) })
            val response = repository.putAppsTime(request).blockingFirst()
            // Any status other than "OK" retries the whole job: the times are sent again on the
            // next run and no icons are uploaded.
            if (response.status != "OK") return Result.retry()

            // A null list counts as empty, so nothing is uploaded and only the times were sent.
            val missing = response.data.packagesNames.orEmpty()
            val apps = entries.filter { it.packageName in missing }.map { entry ->
                val app = UpdatedAppItem(entry.packageName ?: "", entry.title)
                // A null icon throws here, and the catch below turns that into a retry of the
                // whole job.
                val icon = MediaHelper.saveBitmapToCache(applicationContext, entry.icon!!.toBitmap())
                // Each upload blocks until it answers; the response data becomes the icon address
                // used in the batch below.
                app.iconUrl = repository.uploadAppsAvatar(icon, app.packageName).blockingFirst().data
                app
            }
            // The info request is skipped entirely when the server reported no unknown packages.
            if (apps.isNotEmpty()) {
                val info = UpdatedAppsInfoItem(apps.map { UpdatedAppsInfoDataItem(it.packageName, it.appName, it.iconUrl) })
                repository.putUpdatedAppsInfo(info).blockingFirst()
            }
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.retry()
        }
    }
}
