/*
 * Checks for a newer app version whenever the shared trigger changes and runs a small state
 * machine: Idle, Prompt, Downloading, ReadyToInstall, then Idle again. The check effect moves to
 * Prompt. Confirming starts an IO download that reports progress and ends in ReadyToInstall, or
 * returns to Prompt on failure. A second effect watches the state, hands the file to the installer
 * and resets. Only checks after the first report "up to date" or errors, through the toast overlay
 * drawn last.
 */
package com.lantezo.app.ui.feature.update

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.ApkInstaller
import com.lantezo.app.data.remote.model.UpdateCheckResult
import com.lantezo.app.ui.glass.GlassToastHost
import com.lantezo.app.ui.glass.GlassToastState
import com.lantezo.app.ui.theme.Dimens
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 更新检查宿主 —— 检查新版本、展示更新弹窗、下载并安装 APK。
 *
 * 首次检查为自动检查，仅在手动触发时提示"已是最新版本"或错误信息。
 */
@Composable
fun UpdateCheckHost() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds the current dialog phase; every transition in this function is a write to this one
    // state.
    val uiState = remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
    // The running download, cancelled when the user chooses "later".
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    val toastState = remember { GlassToastState() }
    // 是否已完成首次自动检查；之后的触发视为手动检查
    val autoChecked = remember { mutableStateOf(false) }
    // 监听触发器（手动 + 自动共用）
    val checkTrigger = AppContainer.updateCheckTrigger.collectAsStateWithLifecycle()
    // Keyed on the trigger value, so the check reruns only when the trigger emits a value
    // different from the last one.
    LaunchedEffect(checkTrigger.value) {
        // Read before the flag is set. The first run sees false and stays silent, and every later
        // run counts as manual.
        val manual = autoChecked.value
        autoChecked.value = true
        
        when (val r = AppContainer.updateRepository.checkVersion()) {
            is UpdateCheckResult.Available -> uiState.value = UpdateUiState.Prompt(r.info)
            is UpdateCheckResult.NoUpdate -> {
                if (manual) toastState.show("已是最新版本")
            }
            is UpdateCheckResult.Error -> {
                // Falls back to the error code when the message is blank, e.g. message "" with
                // code "500" shows the code.
                if (manual) toastState.show("检查更新失败：${r.message.ifBlank { r.code }}")
            }
        }
    }

    // 下载完成后调用安装，随后回到 Idle
    LaunchedEffect(uiState.value) {
        // Reacting to the state here keeps the install call out of the download coroutine and out
        // of composition.
        val current = uiState.value
        if (current is UpdateUiState.ReadyToInstall) {
            ApkInstaller.install(context, current.file)
            // Resetting to Idle makes this effect run again, but the Idle branch does nothing.
            uiState.value = UpdateUiState.Idle
        }
    }

    // 按状态渲染弹窗
    when (val st = uiState.value) {
        UpdateUiState.Idle -> {}
        is UpdateUiState.Prompt -> UpdateDialog(
            info = st.info,
            progress = 0,
            downloading = false,
            onConfirm = {
                uiState.value = UpdateUiState.Downloading(st.info, 0)
                downloadJob.value = scope.launch(Dispatchers.IO) {
                    // Downloads into an "apk" entry under the app's external files directory.
                    val target = File(context.getExternalFilesDir(null), "apk")
                    val r = AppContainer.updateRepository.downloadApk(
                        st.info.downloadUrl ?: "", target
                    ) { p -> uiState.value = UpdateUiState.Downloading(st.info, p) }
                    // A failed download returns to the prompt, so the user can confirm again and
                    // retry.
                    when (r) {
                        is ApiResult.Success -> uiState.value = UpdateUiState.ReadyToInstall(st.info, r.data)
                        is ApiResult.Failure -> uiState.value = UpdateUiState.Prompt(st.info)
                    }
                }
            },
            onDismiss = if (st.info.forceUpdate) null else { { uiState.value = UpdateUiState.Idle } },
            forceUpdate = st.info.forceUpdate
        )
        is UpdateUiState.Downloading -> UpdateDialog(
            info = st.info, progress = st.progress, downloading = true,
            onConfirm = {},
            onDismiss = if (st.info.forceUpdate) null else {
                {
                    // The job is cancelled before the state is reset.
                    downloadJob.value?.cancel()
                    uiState.value = UpdateUiState.Idle
                }
            },
            forceUpdate = st.info.forceUpdate
        )
        is UpdateUiState.ReadyToInstall -> {} // 上方 LaunchedEffect 已处理
    }

    // A full-screen box lets the toast sit top-centre, below the status bar, above other content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        GlassToastHost(toastState, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = Dimens.spaceXXL))
    }
}
