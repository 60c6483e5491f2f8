/*
 * Hands an APK file to the system installer through a FileProvider content Uri, after checking the
 * unknown-sources grant. Without the grant, install only opens the settings page and returns, so
 * the caller has to call install again once the user comes back.
 */
package com.lantezo.app.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.lantezo.app.core.common.Constants
import java.io.File

/**
 * 触发系统安装器安装更新包。
 *
 * 先检查 canRequestPackageInstalls，若未授权则跳转系统设置页引导开启，
 * 用户返回后重新触发安装即可。
 */
object ApkInstaller {

    private const val MIME_APK = "application/vnd.android.package-archive"

    /** 当前进程是否已被授予“安装未知应用”权限（API 26+）。 */
    fun canInstallUnknown(context: Context): Boolean = runCatching {
        // Any throw here is caught and read as not granted, which makes install open the settings
        // page instead.
        context.packageManager.canRequestPackageInstalls()
    }.getOrDefault(false)

    /** 跳转到“允许安装未知应用”系统设置页（授权后需重触发安装）。 */
    fun openInstallSettings(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * 安装给定 APK 文件；未授权时改为跳转设置页。
     */
    fun install(context: Context, apkFile: File) {
        if (!canInstallUnknown(context)) {
            openInstallSettings(context)
            return
        }
        // The authority is built the same way as in FileUtil.uriForFile, so both resolve through
        // the same provider.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}${Constants.File.FILE_PROVIDER_SUFFIX}",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME_APK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content Uri without the file itself being made readable
            // to other apps.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
