/*
 * Turns a creation lambda into a ViewModelProvider.Factory for the current store owner. The lambda
 * runs only when the store has no instance for that key yet.
 */
package com.lantezo.app.ui.feature.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Compose 内以 lambda 创建 ViewModel 的轻量封装：以当前 `LocalViewModelStoreOwner` 为 owner，
 * 工厂随 [key] 记忆化，[key] 变化时重建。
 */
@Composable
inline fun <reified VM : ViewModel> rememberAppViewModel(
    key: String? = null,
    noinline create: () -> VM,
): VM {
    // Remembered per key, so a different create lambda passed under the same key is ignored.
    val factory = remember(key) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
        }
    }
    return viewModel(key = key, factory = factory)
}
