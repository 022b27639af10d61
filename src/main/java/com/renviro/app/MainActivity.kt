package com.renviro.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.renviro.app.adblock.AdBlockManager
import com.renviro.app.adblock.AdBlockRuntimeConfig
import com.renviro.app.core.BrowserSession
import com.renviro.app.core.BrowserTab
import com.renviro.app.core.UrlUtils
import com.renviro.app.data.BookmarkEntity
import com.renviro.app.data.BrowserDataRepository
import com.renviro.app.data.BrowserSettings
import com.renviro.app.data.SettingsRepository
import com.renviro.app.databinding.ItemHomeShortcutBinding
import com.renviro.app.databinding.ItemTabChipBinding
import com.renviro.app.ech.EchDaemonService
import com.renviro.app.ui.HistoryActivity
import com.renviro.app.ui.SettingsActivity
import com.renviro.app.ui.SystemBarInsetHelper
import com.renviro.app.ui.TabListActivity
import com.renviro.app.web.BrowserChromeBridge
import com.renviro.app.web.BrowserChromeClient
import com.renviro.app.web.BrowserWebViewClient
import com.renviro.app.web.ExternalUrlHandler
import com.renviro.app.web.HttpLanguageHeaders
import com.renviro.app.web.WebImageLongPressMenu
import com.renviro.app.web.WebViewConfigurator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The browser screen: one WebView per tab of [session], the current one shown.
 */
class MainActivity : AppCompatActivity(), BrowserChromeBridge, WebImageLongPressMenu.Host {

    val session = BrowserSession()
    lateinit var dataRepo: BrowserDataRepository
    var homeShortcutAdapter: HomeShortcutAdapter? = null

    private lateinit var settingsRepo: SettingsRepository
    private var settings: BrowserSettings? = null
    private val webViews = LinkedHashMap<String, WebView>()

    private lateinit var addressBar: EditText
    private lateinit var progress: ProgressBar
    private lateinit var tabStrip: LinearLayout
    private lateinit var webContainer: FrameLayout
    private lateinit var homeShortcuts: RecyclerView
    private lateinit var mainContent: View
    private lateinit var fullscreenContainer: FrameLayout

    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var orientationBeforeCustomView = 0
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        SystemBarInsetHelper.applyFromActivity(this, findViewById(R.id.main_root))
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        addressBar = findViewById(R.id.address_bar)
        progress = findViewById(R.id.page_progress)
        tabStrip = findViewById(R.id.tab_strip)
        webContainer = findViewById(R.id.web_container)
        homeShortcuts = findViewById(R.id.home_shortcuts)
        mainContent = findViewById(R.id.main_content)
        fullscreenContainer = findViewById(R.id.fullscreen_container)

        dataRepo = BrowserDataRepository(this, BrowserApp.getInstance().database)
        settingsRepo = SettingsRepository(this)
        homeShortcutAdapter = HomeShortcutAdapter { loadInCurrentTab(it.url) }
        homeShortcuts.layoutManager = LinearLayoutManager(this)
        homeShortcuts.adapter = homeShortcutAdapter

        addressBar.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                onAddressEntered(addressBar.text.toString())
                true
            } else {
                false
            }
        }

        applyStoredSettings()
        val (tabs, index) = runBlocking { loadTabsFromRepository() }
        session.replaceTabsFromPersistence(tabs, index)
        session.tabs.forEach { createWebView(it).loadUrl(it.url) }
        showCurrentTab()
        if (savedInstanceState == null) handleIntent(intent)

        startService(Intent(this, EchDaemonService::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // SettingsActivity writes the settings while this screen waits below it.
        applyStoredSettings()
    }

    override fun onStop() {
        super.onStop()
        val tabs = session.tabs
        val index = session.currentTabIndex
        runBlocking { dataRepo.saveTabs(tabs, index) }
    }

    override fun onDestroy() {
        webViews.values.forEach { it.destroy() }
        webViews.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_new_tab -> openInNewTab(null)
            R.id.menu_tabs -> openTabList()
            R.id.menu_add_bookmark -> lifecycleScope.launch {
                withContext(Dispatchers.IO) { addCurrentTabBookmark() }
                refreshHomeShortcuts()
            }
            R.id.menu_history -> startActivity(Intent(this, HistoryActivity::class.java))
            R.id.menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.menu_check_update -> lifecycleScope.launch { fetchAppUpdate() }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_TAB_LIST -> if (resultCode == RESULT_OK && data != null) {
                val selected = data.getIntExtra(BrowserIntents.EXTRA_SELECTED_TAB_INDEX, -1)
                if (session.selectTabAt(selected)) showCurrentTab()
                closeTab(data.getIntExtra(BrowserIntents.EXTRA_CLOSE_TAB_INDEX, -1))
            }
            REQUEST_FILE_CHOOSER -> {
                fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                fileChooserCallback = null
            }
        }
    }

    fun onHistoryCommit(url: String, title: String?) {
        lifecycleScope.launch(Dispatchers.IO) { dataRepo.addHistory(url, title ?: url) }
    }

    fun onTabUiUpdateFromClient(tabId: String, loading: Boolean, committedUrl: String?) {
        if (tabId == session.currentTab().id) {
            committedUrl?.let { showAddress(it) }
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            refreshHomeShortcuts()
        }
        renderTabStrip()
    }

    private fun applyStoredSettings() {
        val s = runBlocking { settingsRepo.settingsFlow.first() }
        settings = s
        webViews.values.forEach { WebViewConfigurator.apply(it, s) }
        session.updateSearchEngine(s.searchEngine)
        AdBlockManager.updateRuntime(AdBlockRuntimeConfig(s.adBlockEnabled, s.adBlockSiteWhitelist))
        SettingsActivity.applyDarkMode(s.darkMode)
    }

    private fun handleIntent(intent: Intent?) {
        val raw = intent?.getStringExtra(BrowserIntents.EXTRA_OPEN_URL)
            ?: intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
            ?: return
        openInNewTab(UrlUtils.normalizeUrlOrSearch(raw, session.searchEngine))
    }

    private fun onAddressEntered(text: String) {
        val url = UrlUtils.normalizeUrlOrSearch(text, session.searchEngine)
        if (ExternalUrlHandler.tryLaunchFromAddressBar(this, url, currentWebView())) return
        loadInCurrentTab(url)
    }

    private fun loadInCurrentTab(url: String) {
        session.currentTab().url = url
        currentWebView().loadUrl(url, HttpLanguageHeaders.documentHeaders(this))
        showAddress(url)
        renderTabStrip()
        refreshHomeShortcuts()
    }

    private fun openInNewTab(url: String?): BrowserTab {
        val tab = session.newTab(url)
        createWebView(tab).loadUrl(tab.url, HttpLanguageHeaders.documentHeaders(this))
        showCurrentTab()
        return tab
    }

    private fun createWebView(tab: BrowserTab): WebView = WebView(this).also { webView ->
        settings?.let { WebViewConfigurator.apply(webView, it) }
        webView.webViewClient =
            BrowserWebViewClient(session, tab.id, WebViewTabUiUpdate(this), WebViewHistoryCommit(this))
        webView.webChromeClient = BrowserChromeClient(this)
        WebImageLongPressMenu.attach(webView, this)
        webViews[tab.id] = webView
    }

    private fun currentWebView(): WebView {
        val tab = session.currentTab()
        return webViews[tab.id] ?: createWebView(tab).apply { loadUrl(tab.url) }
    }

    private fun tabOf(view: WebView?): BrowserTab? =
        webViews.entries.find { it.value === view }?.let { session.findTabById(it.key) }

    private fun showCurrentTab() {
        val webView = currentWebView()
        if (webView.parent !== webContainer) {
            webContainer.removeAllViews()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webContainer.addView(webView)
        }
        val tab = session.currentTab()
        showAddress(tab.url)
        progress.visibility = if (tab.isLoading) View.VISIBLE else View.GONE
        renderTabStrip()
        refreshHomeShortcuts()
    }

    private fun showAddress(url: String) {
        addressBar.setText(if (url == UrlUtils.homePageUrl()) "" else url)
    }

    private fun closeTab(index: Int) {
        val id = session.tabs.getOrNull(index)?.id ?: return
        if (session.closeTabAt(index)) {
            webViews.remove(id)?.destroy()
            showCurrentTab()
        }
    }

    private fun renderTabStrip() {
        tabStrip.removeAllViews()
        session.tabs.forEachIndexed { index, tab ->
            val chip = ItemTabChipBinding.inflate(layoutInflater, tabStrip, true)
            chip.tabTitle.text = tab.title.ifBlank { tab.url }
            chip.root.setBackgroundResource(
                if (index == session.currentTabIndex) R.color.tab_current else R.color.tab_other,
            )
            chip.root.setOnClickListener { if (session.selectTabAt(index)) showCurrentTab() }
            chip.tabClose.setOnClickListener { closeTab(index) }
        }
    }

    /** The home page lists the bookmarks; any other page hides the list. */
    private fun refreshHomeShortcuts() {
        val home = session.currentTab().url == UrlUtils.homePageUrl()
        homeShortcuts.visibility = if (home) View.VISIBLE else View.GONE
        if (home) {
            lifecycleScope.launch {
                applyHomeShortcuts(withContext(Dispatchers.IO) { dataRepo.listBookmarks() })
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun openTabList() {
        val tabs = session.tabs
        val intent = Intent(this, TabListActivity::class.java)
            .putExtra(BrowserIntents.EXTRA_TAB_URLS, tabs.map { it.url }.toTypedArray())
            .putExtra(BrowserIntents.EXTRA_TAB_TITLES, tabs.map { it.title }.toTypedArray())
            .putExtra(BrowserIntents.EXTRA_TAB_IDS, tabs.map { it.id }.toTypedArray())
            .putExtra(BrowserIntents.EXTRA_CURRENT_TAB_INDEX, session.currentTabIndex)
            .putParcelableArrayListExtra(BrowserIntents.EXTRA_TAB_FAVICONS, ArrayList(tabs.map { it.favicon }))
        startActivityForResult(intent, REQUEST_TAB_LIST)
    }

    override fun onProgressChanged(view: WebView?, progress: Int) {
        if (tabOf(view)?.id != session.currentTab().id) return
        this.progress.progress = progress
        this.progress.visibility = if (progress < 100) View.VISIBLE else View.GONE
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        tabOf(view)?.title = title.orEmpty()
        renderTabStrip()
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        tabOf(view)?.favicon = icon
    }

    @Suppress("DEPRECATION")
    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // A chooser still open is cancelled: the page waits on one callback at a time.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = filePathCallback
        val intent = fileChooserParams?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        try {
            startActivityForResult(intent, REQUEST_FILE_CHOOSER)
        } catch (_: ActivityNotFoundException) {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
        }
        return true
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, requestedOrientation: Int) {
        if (customViewCallback != null) {
            callback.onCustomViewHidden()
            return
        }
        customViewCallback = callback
        orientationBeforeCustomView = this.requestedOrientation
        fullscreenContainer.addView(view)
        fullscreenContainer.visibility = View.VISIBLE
        mainContent.visibility = View.GONE
        this.requestedOrientation = requestedOrientation
    }

    override fun onHideCustomView() {
        val callback = customViewCallback ?: return
        customViewCallback = null
        fullscreenContainer.removeAllViews()
        fullscreenContainer.visibility = View.GONE
        mainContent.visibility = View.VISIBLE
        requestedOrientation = orientationBeforeCustomView
        callback.onCustomViewHidden()
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        askPermission(request.origin.toString(), request.resources.joinToString(", "),
            { request.grant(request.resources) }, { request.deny() })
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        askPermission(origin.orEmpty(), getString(R.string.permission_geolocation),
            { callback?.invoke(origin, true, false) }, { callback?.invoke(origin, false, false) })
    }

    private fun askPermission(origin: String, what: String, allow: () -> Unit, deny: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.permission_request_message, origin, what))
            .setPositiveButton(R.string.permission_allow) { _, _ -> allow() }
            .setNegativeButton(R.string.permission_deny) { _, _ -> deny() }
            .setCancelable(false)
            .show()
    }

    override fun onCreateWindow(resultMsg: Message): Boolean {
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
        val tab = session.newTab()
        transport.webView = createWebView(tab)
        resultMsg.sendToTarget()
        showCurrentTab()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        tabOf(window)?.let { closeTab(session.indexOf(it.id)) }
    }

    override fun onViewImage(imageUrl: String) {
        openInNewTab(imageUrl)
    }

    override fun onSaveImage(imageUrl: String) {
        val request = DownloadManager.Request(Uri.parse(imageUrl))
            .addRequestHeader(HttpLanguageHeaders.ACCEPT_LANGUAGE, HttpLanguageHeaders.acceptLanguageValue(applicationContext))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(imageUrl, null, null))
        CookieManager.getInstance().getCookie(imageUrl)?.let { request.addRequestHeader("Cookie", it) }
        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    override fun onShareImage(imageUrl: String) {
        lifecycleScope.launch(Dispatchers.IO) { ShareImageFromUrlTask(imageUrl, this@MainActivity).run(this) }
    }

    /** Home page bookmarks: a placeholder icon and the title; a tap opens the bookmark. */
    class HomeShortcutAdapter(
        private val onOpen: (BookmarkEntity) -> Unit,
    ) : RecyclerView.Adapter<HomeShortcutAdapter.VH>() {
        private var items: List<BookmarkEntity> = emptyList()

        class VH(val binding: ItemHomeShortcutBinding) : RecyclerView.ViewHolder(binding.root)

        fun setItems(list: List<BookmarkEntity>) {
            items = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemHomeShortcutBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.binding.shortcutTitle.text = item.title.ifBlank { item.url }
            holder.itemView.setOnClickListener { onOpen(item) }
        }

        override fun getItemCount(): Int = items.size
    }

    private companion object {
        const val REQUEST_TAB_LIST = 1
        const val REQUEST_FILE_CHOOSER = 2
    }
}
