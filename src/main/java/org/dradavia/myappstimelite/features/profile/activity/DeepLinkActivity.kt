/*
 * Handles an incoming link. A link that starts with the profile prefix has its last path segment
 * stored as the display name in the injected holder. MainActivity is then always started as the
 * root of a new task, and this activity finishes.
 */
package org.dradavia.myappstimelite.features.profile.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainActivity
import app.core.DisplayNameHolder

class DeepLinkActivity : AppCompatActivity() {

    @Inject
    lateinit var mDeepLinkHelper: DisplayNameHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyAppsTimeApplication.component.injectDeepLinkActivity(this)

        // With no Uri, toString() gives "null", so the prefix check fails and nothing is stored.
        if (intent.data.toString().startsWith("https://deeplink.example/profile")) {
            intent.data?.let {
                val lastPart = it.lastPathSegment
                lastPart?.let { mDeepLinkHelper.displayName = lastPart }
            }
        }

        val mainIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(mainIntent)
        finish()
    }
}
