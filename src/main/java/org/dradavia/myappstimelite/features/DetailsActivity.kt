/*
 * Reads the package name from the launching intent and loads usage stats for the stored period. It
 * takes the matching app's seconds and fills the icon, label and duration views.
 */
package org.dradavia.myappstimelite.features

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.TimeUtils
import app.stats.model.StatPeriod
import app.usage.UsageStatsLoader
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

/**
 * One app's icon, name and usage time in the period the Statistics tab stores.
 */
class DetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        val packageName = intent.getStringExtra("package_name") ?: ""
        val period = StatPeriod.fromCode(MyAppsTimeApplication.instance.preferences.statsPeriod)
        // A package missing from the loaded stats gives 0, which formatDuration still shows as
        // seconds because nothing else would appear.
        val seconds = UsageStatsLoader(this).queryStats(period, false)
            .firstOrNull { it.packageName == packageName }?.time ?: 0
        try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            findViewById<ImageView>(R.id.icon).setImageDrawable(info.loadIcon(packageManager))
            findViewById<TextView>(R.id.title).text = info.loadLabel(packageManager)
        } catch (e: Exception) {
            findViewById<TextView>(R.id.title).text = packageName
        }
        findViewById<TextView>(R.id.duration).text = TimeUtils.formatDurationString(seconds.toString(), this)
    }
}
