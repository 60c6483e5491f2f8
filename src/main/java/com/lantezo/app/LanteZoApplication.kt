/*
 * Application subclass whose onCreate initializes AppContainer with itself when the process
 * starts.
 */
package com.lantezo.app

import android.app.Application
import com.lantezo.app.core.di.AppContainer

/**
 * 应用入口：进程启动时初始化 [AppContainer]。
 */
class LanteZoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContainer.init(this)
    }
}
