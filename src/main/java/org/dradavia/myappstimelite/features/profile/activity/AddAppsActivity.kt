/*
 * Lists apps from AppsListViewModel in a RecyclerView and lets the user filter them by typing into
 * a search field. Search text is debounced on the main looper before being passed to searchApps.
 * Each successful result replaces the contents of the apps list that backs the adapter. Errors
 * close the screen with a toast, and the save button and the toolbar home button both simply
 * finish.
 */
package org.dradavia.myappstimelite.features.profile.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.LoadState
import app.core.ViewModelActionState
import app.ui.list.AppListAdapter
import app.ui.profile.binding.AppsListViewModel
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.model.AppItem

class AddAppsActivity: AppCompatActivity() {

    /**
     * Handed to the adapter by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced with a new list.
     */
    private val apps = mutableListOf<AppItem>()

    private lateinit var mAddAppsAdapter: AppListAdapter
    private lateinit var mViewModel: AppsListViewModel
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_apps)

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)

        mAddAppsAdapter = AppListAdapter(apps)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAddAppsAdapter

        mViewModel = ViewModelProvider(this).get(AppsListViewModel::class.java)
        mViewModel.appsResult.observe(this, ::onAppsChanged)

        findViewById<AppCompatEditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Cancels any pending search before scheduling a new one 200 ms later, so typing
                // "abc" quickly triggers a single search; the text is read when the delayed task
                // runs, not when it was posted.
                mainHandler.removeCallbacksAndMessages(null)
                mainHandler.postDelayed({
                    mViewModel.searchApps(findViewById<AppCompatEditText>(R.id.searchEditText).text.toString())
                }, 200)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<CardView>(R.id.saveAppsCardView).setOnClickListener(::onSaveAppsClick)
    }

    /**
     * Only SUCCESS reaches the code that hides the progress overlay; ERROR finishes the activity
     * and any other status returns early, leaving the overlay as it is.
     */
    private fun onAppsChanged(result: ViewModelActionState<List<AppItem>>) {
        when (result.status) {
            LoadState.SUCCESS -> {
                apps.clear()
                // SUCCESS must carry non-null data, since the !! throws otherwise.
                apps.addAll(result.data!!)
                mAddAppsAdapter.notifyDataSetChanged()
            }
            LoadState.ERROR -> {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                finish()
                return
            }
            else -> return
        }
        findViewById<FrameLayout>(R.id.progressLayout)?.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onSaveAppsClick(view: View) {
        finish()
    }
}
