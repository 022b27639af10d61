package com.renviro.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renviro.app.BrowserIntents
import com.renviro.app.R
import com.renviro.app.databinding.ActivitySimpleListBinding
import com.renviro.app.databinding.ItemTabListRowBinding

/**
 * Lists the tabs that MainActivity sends; a row tap returns its index to select, a row's close
 * button its index to close.
 */
class TabListActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySimpleListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimpleListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsetHelper.applyFromActivity(this, binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
        supportActionBar?.title = getString(R.string.tabs_title)

        val urls = intent.getStringArrayExtra(BrowserIntents.EXTRA_TAB_URLS).orEmpty()
        val titles = intent.getStringArrayExtra(BrowserIntents.EXTRA_TAB_TITLES).orEmpty()
        @Suppress("DEPRECATION")
        val favicons = intent.getParcelableArrayListExtra<Bitmap>(BrowserIntents.EXTRA_TAB_FAVICONS).orEmpty()
        val current = intent.getIntExtra(BrowserIntents.EXTRA_CURRENT_TAB_INDEX, -1)
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = TabAdapter(urls.indices.map { i ->
            Row(titles.getOrNull(i).orEmpty().ifBlank { urls[i] }, favicons.getOrNull(i), i == current)
        })
    }

    private fun finishWith(extra: String, index: Int) {
        setResult(RESULT_OK, Intent().putExtra(extra, index))
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private class Row(val title: String, val favicon: Bitmap?, val current: Boolean)

    private inner class TabAdapter(private val rows: List<Row>) : RecyclerView.Adapter<TabAdapter.VH>() {
        inner class VH(val binding: ItemTabListRowBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemTabListRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            holder.binding.tabRowTitle.text = row.title
            if (row.favicon != null) {
                holder.binding.tabRowFavicon.setImageBitmap(row.favicon)
            } else {
                holder.binding.tabRowFavicon.setImageResource(R.drawable.placeholder_icon)
            }
            holder.itemView.setBackgroundResource(if (row.current) R.color.tab_current else R.color.tab_other)
            holder.itemView.setOnClickListener { finishWith(BrowserIntents.EXTRA_SELECTED_TAB_INDEX, position) }
            holder.binding.tabRowClose.setOnClickListener { finishWith(BrowserIntents.EXTRA_CLOSE_TAB_INDEX, position) }
        }

        override fun getItemCount(): Int = rows.size
    }
}
