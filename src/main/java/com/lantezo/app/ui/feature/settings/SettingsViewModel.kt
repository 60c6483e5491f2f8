/*
 * Backs the settings screen by exposing stored preferences as a StateFlow and forwarding each
 * change to settingsPrefs in a coroutine whose failures are dropped. The server address is
 * validated and normalized synchronously, so the caller gets an error resource at once while the
 * save itself runs later in viewModelScope. A separate cache-size string is computed on creation
 * and recomputed after each cache clear.
 */
package com.lantezo.app.ui.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.data.local.prefs.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {

    /**
     * Emits AppSettings() defaults until stored values arrive; the upstream keeps running for 5
     * seconds after the last subscriber leaves, so a brief gap does not restart it.
     */
    val settings: StateFlow<AppSettings> = AppContainer.settingsPrefs.settings.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), AppSettings()
    )

    private val _cacheSize = MutableStateFlow("0 B")
    val cacheSize: StateFlow<String> = _cacheSize

    init { refreshCacheSize() }

    fun setThemeMode(mode: String) = launchSet { AppContainer.settingsPrefs.setThemeMode(mode) }
    fun setGlassQuality(q: Float) = launchSet { AppContainer.settingsPrefs.setGlassQuality(q) }
    fun setMotionEnabled(enabled: Boolean) = launchSet { AppContainer.settingsPrefs.setMotionEnabled(enabled) }
    fun setMessageNotify(enabled: Boolean) = launchSet { AppContainer.settingsPrefs.setMessageNotify(enabled) }
    fun setSoundEnabled(enabled: Boolean) = launchSet { AppContainer.settingsPrefs.setSoundEnabled(enabled) }
    fun setFontScale(percent: Int) = launchSet { AppContainer.settingsPrefs.setFontSizeScale(percent) }

    /**
     * 保存自定义服务器地址。返回校验未通过时应显示的错误字符串资源；
     * @return null 表示保存已发起；非 null 为不合法时的提示。
     */
    fun saveServer(raw: String): Int? {
        val err = AppContainer.serverConfig.validate(raw)
        if (err != null) return err.toMessageRes()
        // Input that passes validate but still fails to normalize is reported with the host error.
        val normalized = AppContainer.serverConfig.normalize(raw) ?: return R.string.settings_server_err_host
        // Returning null only means the save was launched; an exception inside setServerBaseUrl is
        // discarded.
        viewModelScope.launch { runCatching { AppContainer.setServerBaseUrl(normalized) } }
        return null
    }

    /** 恢复默认地址（清除覆盖值）。 */
    fun resetServer() {
        viewModelScope.launch { runCatching { AppContainer.setServerBaseUrl(null) } }
    }

    fun clearCache(onDone: () -> Unit) {
        viewModelScope.launch {
            // Any failure while clearing is ignored, so the size is still recomputed and onDone
            // still runs.
            runCatching { FileUtil.clearCache(AppContainer.context) }
            refreshCacheSize()
            onDone()
        }
    }

    private fun refreshCacheSize() {
        // Any error while measuring or formatting shows "0 B" instead of propagating.
        _cacheSize.value = runCatching {
            FileUtil.formatSize(FileUtil.cacheSize(AppContainer.context))
        }.getOrDefault("0 B")
    }

    /**
     * Each setter returns immediately and drops write errors, so the screen sees a change only
     * when settings emits it.
     */
    private fun launchSet(block: suspend () -> Unit) {
        viewModelScope.launch { runCatching { block() } }
    }

    companion object {
        private const val STOP_TIMEOUT_MS = 5000L
    }
}
