/*
 * Update-flow screen states: every state except Idle carries the offered version info, and
 * ReadyToInstall also holds the local file.
 */
package com.lantezo.app.ui.feature.update

import com.lantezo.app.data.remote.model.AppVersionDto

import java.io.File

sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data class Prompt(val info: AppVersionDto) : UpdateUiState
    data class Downloading(val info: AppVersionDto, val progress: Int) : UpdateUiState
    data class ReadyToInstall(val info: AppVersionDto, val file: File) : UpdateUiState
}
