/*
 * Shows browsing history from BrowserDataRepository in a RecyclerView and reloads it on every
 * resume. Each repository call runs on Dispatchers.IO inside lifecycleScope, and the results are
 * applied back on the main thread. The adapter is built on the first load and kept; later loads
 * swap its list in place. Tapping a row hands its URL to MainActivity and closes this screen,
 * while deleting a row or clearing everything writes through the repository and then reloads.
 */
package com.renviro.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renviro.app.BrowserApp
import com.renviro.app.BrowserIntents
import com.renviro.app.MainActivity
import com.renviro.app.R
import com.renviro.app.data.BrowserDataRepository
import com.renviro.app.data.HistoryEntity
import com.renviro.app.databinding.ActivitySimpleListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySimpleListBinding
    /**
     * Assigned in onCreate, so any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var dataRepo: BrowserDataRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimpleListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsetHelper.applyFromActivity(this, binding.root)

        dataRepo = BrowserDataRepository(this, BrowserApp.getInstance().database)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
        supportActionBar?.title = getString(R.string.history_title)

        binding.toolbar.inflateMenu(R.menu.menu_history)
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_history_clear_all) {
                // The clear runs off the main thread; the toast and reload follow only after it
                // completes, and lifecycleScope drops them if the activity is destroyed first.
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) { dataRepo.clearHistory() }
                    Toast.makeText(this@HistoryActivity, R.string.history_cleared_toast, Toast.LENGTH_SHORT).show()
                    loadHistory()
                }
                // Returning true consumes the click; any other menu item falls through to false.
                return@setOnMenuItemClickListener true
            }
            false
        }

        // No adapter is attached here; the first one is set by loadHistory, reached from onResume.
        binding.recycler.layoutManager = LinearLayoutManager(this)
    }

    // The support action bar fills the toolbar's menu from here; a menu inflated into the toolbar
    // before is cleared.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_history, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        loadHistory()
    }

    /**
     * Null until the first load finishes, which decides whether loadHistory creates an adapter or
     * refills the existing one.
     */
    private var adapter: HistoryAdapter? = null

    fun loadHistory() {
        lifecycleScope.launch {
            // At most 500 entries are requested from the repository.
            val list = withContext(Dispatchers.IO) { dataRepo.listHistory(500) }
            val existing = adapter
            if (existing == null) {
                // A mutable copy is handed over because replaceData clears and refills this same
                // list.
                adapter = HistoryAdapter(list.toMutableList(), {
                    startActivity(Intent(this@HistoryActivity, MainActivity::class.java).apply {
                        // If MainActivity is already in the task, activities above it are removed
                        // and the existing instance receives the URL instead of a new one
                        // starting.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(BrowserIntents.EXTRA_OPEN_URL, it)
                    })
                    finish()
                }, { id ->
                    lifecycleScope.launch {
                        // After the delete, the whole list is fetched again rather than removing
                        // just the one row.
                        withContext(Dispatchers.IO) { dataRepo.deleteHistoryEntry(id) }
                        loadHistory()
                    }
                })
                binding.recycler.adapter = adapter
            } else {
                existing.replaceData(list)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private class HistoryAdapter(
        private val items: MutableList<HistoryEntity>,
        private val onOpen: (String) -> Unit,
        private val onDelete: (Long) -> Unit,
    ) : RecyclerView.Adapter<HistoryAdapter.VH>() {

        fun replaceData(newList: List<HistoryEntity>) {
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged() // 通知刷新
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.history_title)
            val url: TextView = v.findViewById(R.id.history_url)
            val delete: ImageButton = v.findViewById(R.id.history_delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_history_row, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // A blank title, such as "  ", falls back to showing the URL.
            holder.title.text = item.title.ifBlank { item.url }
            holder.url.text = item.url
            // Listeners are reassigned on every bind because holders are recycled, so each one
            // captures the entry now at this position.
            holder.itemView.setOnClickListener { onOpen(item.url) }
            holder.delete.setOnClickListener { onDelete(item.id) }
        }

        override fun getItemCount(): Int = items.size
    }
}
