/*
 * Suspends while the settings flow stays active, so the caller should run it in a scope it can
 * cancel.
 */
package com.lantezo.app.core.di

import com.lantezo.app.core.config.ServerConfig
import com.lantezo.app.data.local.prefs.SettingsPrefs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 监听设置中的服务器地址，变化时同步到 ServerConfig。
 */
internal class ServerOverrideSync(
    private val settings: SettingsPrefs,
    private val server: ServerConfig,
) {
    suspend operator fun invoke() {
        settings.settings
            .map { it.serverBaseUrl }
            .distinctUntilChanged()
            .collect { server.setOverride(it) }
    }
}
