package com.renviro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renviro.app.R
import com.renviro.app.databinding.ActivitySimpleListBinding
import com.renviro.app.ech.EchDaemonService

/**
 * Shows the ech program's output, newest line last.
 */
class EchLogActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySimpleListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimpleListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsetHelper.applyFromActivity(this, binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
        supportActionBar?.title = getString(R.string.ech_log_title)
        binding.recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
    }

    override fun onResume() {
        super.onResume()
        binding.recycler.adapter = LogAdapter(EchDaemonService.logLines())
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private class LogAdapter(private val lines: List<String>) : RecyclerView.Adapter<LogAdapter.VH>() {
        class VH(val text: TextView) : RecyclerView.ViewHolder(text)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
            LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView,
        )

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.text.text = lines[position]
        }

        override fun getItemCount(): Int = lines.size
    }
}
