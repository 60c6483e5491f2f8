/*
 * Bundles a local file with its display name and MIME type; localPath recomputes the absolute path
 * on each read.
 */
package com.lantezo.app.ui.feature.chat

import java.io.File

/** 解析结果：本地文件，附显示名与 MIME 类型。 */
internal data class ResolvedMedia(
    val file: File,
    val displayName: String,
    val mime: String,
) {
    val localPath: String get() = file.absolutePath
}
