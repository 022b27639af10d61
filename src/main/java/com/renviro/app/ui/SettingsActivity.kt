/*
 * Shows the browser's settings screen: it reads one snapshot of stored settings into the widgets,
 * then writes changes back through SettingsRepository. Switches and spinners save as soon as they
 * change, using coroutines in lifecycleScope. The whitelist and DoH text fields are saved only by
 * the save button or by onPause. That save also pushes a fresh ad-block runtime config to
 * AdBlockManager and asks the ECH daemon to restart when the stored DoH URL changed.
 */
package com.renviro.app.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.renviro.app.BrowserApp
import com.renviro.app.R
import com.renviro.app.adblock.AdBlockManager
import com.renviro.app.adblock.AdBlockRuntimeConfig
import com.renviro.app.adblock.SiteWhitelistStore
import com.renviro.app.data.BrowserDataRepository
import com.renviro.app.data.BrowserSettings
import com.renviro.app.data.DarkModePreference
import com.renviro.app.data.SearchEngineId
import com.renviro.app.data.SettingsRepository
import com.renviro.app.databinding.ActivitySettingsBinding
import com.renviro.app.ech.EchDaemonService
import com.renviro.app.web.WebViewConfigurator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var settingsRepo: SettingsRepository
    private lateinit var dataRepo: BrowserDataRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsetHelper.applyFromActivity(this, binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
        supportActionBar?.title = getString(R.string.settings_title)

        // Formats the version label from a fixed version name and number passed into the string
        // resource.
        binding.textAppVersion.text = getString(
            R.string.settings_app_version,
            "1.0.3",
            3,
        )

        settingsRepo = SettingsRepository(this)
        dataRepo = BrowserDataRepository(this, BrowserApp.getInstance().database)

        // first() takes a single snapshot, so later changes to settingsFlow do not rebind the
        // widgets.
        lifecycleScope.launch {
            val s = settingsRepo.settingsFlow.first()
            bindSettings(s)
        }

        binding.switchJavascript.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch { settingsRepo.setJavaScriptEnabled(checked) }
        }
        binding.switchDesktopUa.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch { settingsRepo.setDesktopUserAgent(checked) }
        }
        binding.spinnerSearchEngine.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // The position indexes SearchEngineId.entries directly, which works because
                // bindSettings builds the adapter labels from the same entries in the same order.
                val engine = SearchEngineId.entries[position]
                lifecycleScope.launch { settingsRepo.setSearchEngine(engine) }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        binding.spinnerDarkMode.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                val mode = DarkModePreference.entries[position]
                lifecycleScope.launch {
                    settingsRepo.setDarkMode(mode)
                    // The mode is stored before it is applied, so the stored value is already in
                    // place when the night mode switches.
                    applyDarkMode(mode)
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Cache files are deleted on an IO coroutine, while WebStorage data is cleared at once on
        // the main thread without waiting for that deletion.
        binding.buttonClearCache.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                cacheDir.deleteRecursively()
                externalCacheDir?.deleteRecursively()
            }
            android.webkit.WebStorage.getInstance().deleteAllData()
        }
        binding.buttonClearCookies.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                // No completion callback is passed; flush then writes the cookie store's current
                // state to disk.
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }
        }
        // clearHistory runs on IO and the toast runs back on the main thread; any exception is
        // shown as a long toast with its message, or its class name when the message is null.
        binding.buttonClearHistory.setOnClickListener {
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        dataRepo.clearHistory()
                    }
                    Toast.makeText(
                        this@SettingsActivity,
                        R.string.history_cleared_toast,
                        Toast.LENGTH_SHORT,
                    ).show()
                } catch (e: Exception) {
                    Toast.makeText(
                        this@SettingsActivity,
                        e.message ?: e.javaClass.simpleName,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        // Writes the text fields synchronously before confirming, so the toast appears only after
        // persistEditableSettings returns.
        binding.buttonSettingsSave.setOnClickListener {
            persistEditableSettings()
            Toast.makeText(
                this,
                R.string.settings_saved_toast,
                Toast.LENGTH_SHORT,
            ).show()
        }

        binding.buttonViewEchLog.setOnClickListener {
            startActivity(Intent(this, EchLogActivity::class.java))
        }
    }

    /**
     * Saving here keeps text-field edits when the user leaves the screen without pressing save,
     * including through onSupportNavigateUp.
     */
    override fun onPause() {
        persistEditableSettings()
        super.onPause()
    }

    /**
     * runBlocking holds the main thread until the stored reads and writes finish, so the values
     * are saved before the pause completes. The DoH URL is read from the store both before and
     * after the write. A restart is requested only when the stored value differs, so retyping the
     * same URL triggers none.
     */
    private fun persistEditableSettings() {
        val whitelist = SiteWhitelistStore.parseStored(binding.editAdblockWhitelist.text?.toString())
        runBlocking {
            val prevDoh = settingsRepo.settingsFlow.first().dohUrl
            settingsRepo.setDohUrl(binding.editDohUrl.text?.toString().orEmpty())
            settingsRepo.setAdBlockSiteWhitelist(whitelist)
            val newDoh = settingsRepo.settingsFlow.first().dohUrl
            // The ECH daemon only picks up a changed DoH endpoint after a restart
            if (newDoh != prevDoh) {
                EchDaemonService.requestRestart(this@SettingsActivity)
            }
        }
        pushAdBlockRuntimeFromUi()
    }

    /**
     * Builds the runtime config from the live switch and text field rather than from stored
     * settings. Toggling ad blocking therefore also applies any unsaved whitelist text.
     */
    private fun pushAdBlockRuntimeFromUi() {
        val whitelist = SiteWhitelistStore.parseStored(binding.editAdblockWhitelist.text?.toString())
        AdBlockManager.updateRuntime(
            AdBlockRuntimeConfig(
                binding.switchAdblock.isChecked,
                whitelist,
            ),
        )
    }

    /**
     * Fills every widget from one settings snapshot and attaches the listeners whose first firing
     * must not write anything back.
     */
    private fun bindSettings(s: BrowserSettings) {
        binding.switchJavascript.isChecked = s.javaScriptEnabled
        binding.switchDesktopUa.isChecked = s.desktopUserAgent
        // The listener is detached while the stored value is set, so loading neither writes the
        // setting again nor calls WebViewConfigurator; it is attached again afterwards.
        binding.switchWebviewRemoteDebug.setOnCheckedChangeListener(null)
        binding.switchWebviewRemoteDebug.isChecked = s.webContentsDebuggingEnabled
        binding.switchWebviewRemoteDebug.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch {
                settingsRepo.setWebContentsDebuggingEnabled(checked)
                WebViewConfigurator.setRemoteDebuggingEnabled(checked)
            }
        }
        // Same detach-then-reattach order as above, so loading the stored state does not push a
        // runtime config.
        binding.switchAdblock.setOnCheckedChangeListener(null)
        binding.switchAdblock.isChecked = s.adBlockEnabled
        binding.switchAdblock.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch {
                settingsRepo.setAdBlockEnabled(checked)
                pushAdBlockRuntimeFromUi()
            }
        }
        // Text fields only show stored values here; edits to them are saved later by
        // persistEditableSettings.
        binding.editAdblockWhitelist.setText(SiteWhitelistStore.serialize(s.adBlockSiteWhitelist))
        binding.editDohUrl.setText(s.dohUrl)
        binding.switchUpdateViaEch.setOnCheckedChangeListener(null)
        binding.switchUpdateViaEch.isChecked = s.useEchForAppUpdate
        binding.switchUpdateViaEch.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch { settingsRepo.setUseEchForAppUpdate(checked) }
        }

        // The exhaustive when over the enum produces labels in entries order, so each spinner
        // position equals the ordinal used by the listeners in onCreate.
        val engineLabels = SearchEngineId.entries.map { engine ->
            when (engine) {
                SearchEngineId.GOOGLE -> getString(R.string.engine_google)
                SearchEngineId.BING -> getString(R.string.engine_bing)
                SearchEngineId.DUCKDUCKGO -> getString(R.string.engine_ddg)
            }
        }
        binding.spinnerSearchEngine.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            engineLabels,
        )
        // On O and later the selection is set with animate set to false; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.spinnerSearchEngine.setSelection(s.searchEngine.ordinal, false)
        } else {
            binding.spinnerSearchEngine.setSelection(s.searchEngine.ordinal)
        }

        // Same ordering rule as the engine labels: position equals DarkModePreference ordinal.
        val modeLabels = DarkModePreference.entries.map { m ->
            when (m) {
                DarkModePreference.FOLLOW_SYSTEM -> getString(R.string.dark_follow)
                DarkModePreference.ON -> getString(R.string.dark_on)
                DarkModePreference.OFF -> getString(R.string.dark_off)
            }
        }
        binding.spinnerDarkMode.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            modeLabels,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.spinnerDarkMode.setSelection(s.darkMode.ordinal, false)
        } else {
            binding.spinnerDarkMode.setSelection(s.darkMode.ordinal)
        }
        // Applies the stored mode when the screen loads, not only when the spinner changes.
        applyDarkMode(s.darkMode)
    }

    companion object {
        /**
         * Maps each preference to its AppCompat night-mode constant and sets it as the
         * process-wide default. Being in the companion object, it needs no activity instance.
         */
        fun applyDarkMode(mode: DarkModePreference) {
            val night = when (mode) {
                DarkModePreference.FOLLOW_SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                DarkModePreference.ON -> AppCompatDelegate.MODE_NIGHT_YES
                DarkModePreference.OFF -> AppCompatDelegate.MODE_NIGHT_NO
            }
            AppCompatDelegate.setDefaultNightMode(night)
        }
    }

    /**
     * Finishing from the close icon still goes through onPause, which saves the text fields.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
