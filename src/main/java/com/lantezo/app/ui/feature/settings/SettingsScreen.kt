/*
 * Builds the settings screen as one scrolling column of grouped rows. Every row reads its value
 * from the SettingsViewModel's settings and cacheSize flows, and every toggle or button forwards
 * to a ViewModel setter or action. The server address has its own local draft and error state:
 * each edit clears the error, save stores whatever string resource id the ViewModel returns, and
 * reset empties the draft. All feedback goes through one GlassToastState, whose host sits in a box
 * layered above the content. A few small private row composables share the FlatListRow layout, and
 * an extension maps ServerConfig validation errors to message resources.
 */
package com.lantezo.app.ui.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lantezo.app.BuildConfig
import com.lantezo.app.R
import com.lantezo.app.core.config.ServerConfig
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.ui.components.FlatListRow
import com.lantezo.app.ui.feature.contact.SectionLabel
import com.lantezo.app.ui.feature.moments.BackIcon
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassSecondaryButton
import com.lantezo.app.ui.glass.GlassPrimaryButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.GlassToastHost
import com.lantezo.app.ui.glass.GlassToastState
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * Fixed protocol label shown in the About group; unlike the app version, it is not read from
 * BuildConfig.
 */
private const val PROTOCOL_VERSION = "v1"

/** 应用设置页：外观（主题/动态效果）、通知、服务器地址、存储缓存、关于。 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // The factory is remembered so recompositions reuse the same instance. It ignores modelClass
    // and always builds a SettingsViewModel, so the unchecked cast holds only because the
    // viewModel call below asks for that type. viewModel() returns an existing instance from the
    // store when there is one, so create runs only when none exists yet.
    val factory: ViewModelProvider.Factory = remember {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel() as T
        }
    }
    val vm: SettingsViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen shows the latest value once it becomes visible again.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val cacheSize by vm.cacheSize.collectAsStateWithLifecycle()
    val toast = remember { GlassToastState() }

    // 服务器地址输入框草稿；保存时校验，错误在行内显示
    var serverInput by remember { mutableStateOf(settings.serverBaseUrl ?: "") }
    // Holds a string resource id for the inline error, or null when there is none; it is set only
    // by the save button and cleared by edits and by reset.
    var serverError by remember { mutableStateOf<Int?>(null) }

    // Both full-size Boxes are stacked in the backdrop, and the toast box comes second, so it
    // draws above the scrolling content.
    GlassBackdrop(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The top bar is the first child of the scrolling column, so it scrolls away
                // together with the rest of the content.
                GlassTopBar(stringResource(R.string.settings_title), Modifier.fillMaxWidth().statusBarsPadding(), navigationIcon = {
                    BackIcon(onBack)
                })

                // —— 外观 ——
                SectionLabel(stringResource(R.string.settings_group_appearance), Modifier.padding(horizontal = Dimens.spaceM))

                // The theme mode travels as a plain string key; ThemeModeRow highlights the option
                // whose key equals it.
                ThemeModeRow(settings.themeMode) { vm.setThemeMode(it) }
                SwitchRow(
                    title = stringResource(R.string.settings_motion),
                    checked = settings.motionEnabled,
                    onCheckedChange = vm::setMotionEnabled
                )
                // The glass quality is a float shown as an on/off switch. Values above 0.5 display
                // as on, and toggling writes exactly 1.0 or 0.0. For example, a stored 0.7 shows
                // as on, and switching it off stores 0.0.
                SwitchRow(
                    title = stringResource(R.string.settings_glass_high),
                    checked = settings.glassQuality > 0.5f,
                    onCheckedChange = { vm.setGlassQuality(if (it) 1.0f else 0.0f) }
                )

                // —— 通知 ——
                SectionLabel(stringResource(R.string.settings_group_notify), Modifier.padding(horizontal = Dimens.spaceM))

                SwitchRow(
                    title = stringResource(R.string.settings_notify_message),
                    checked = settings.messageNotify,
                    onCheckedChange = vm::setMessageNotify
                )
                SwitchRow(
                    title = stringResource(R.string.settings_notify_sound),
                    checked = settings.soundEnabled,
                    onCheckedChange = vm::setSoundEnabled
                )

                // —— 服务器地址 ——
                SectionLabel(stringResource(R.string.settings_group_server), Modifier.padding(horizontal = Dimens.spaceM))
                // The draft starts from settings.serverBaseUrl (an empty string when that is
                // null), taken once at first composition. Later settings emissions do not
                // overwrite what the user typed. Each keystroke clears serverError, so a stale
                // message disappears as soon as the input changes.
                GlassTextField(
                    value = serverInput,
                    onValueChange = {
                        serverInput = it
                        serverError = null
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceM),
                    placeholder = stringResource(R.string.settings_server_hint),
                    isError = serverError != null,
                    errorText = serverError?.let { stringResource(it) },
                    singleLine = true
                )
                // The current address comes straight from
                // AppContainer.serverConfig.currentBaseUrl(), not from the draft field, so it can
                // differ from what is typed above it.
                Text(
                    text = stringResource(R.string.settings_server_current, AppContainer.serverConfig.currentBaseUrl()),
                    modifier = Modifier.padding(start = Dimens.spaceM, top = Dimens.spaceXXS, bottom = Dimens.spaceS),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceM),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM),
                    verticalAlignment = Alignment.Top
                ) {
                    // These messages are resolved during composition because stringResource is
                    // composable and cannot be called inside the onClick lambdas.
                    val serverSavedMsg = stringResource(R.string.settings_server_saved)
                    val serverResetDoneMsg = stringResource(R.string.settings_server_reset_done)
                    // saveServer returns null on success or a string resource id on failure. That
                    // id is stored so the field shows it as its error text, and the toast appears
                    // only on success. For example, if the ViewModel returns
                    // settings_server_err_scheme, the field is flagged with that message and no
                    // toast is shown.
                    GlassPrimaryButton(
                        text = stringResource(R.string.settings_server_save),
                        onClick = {
                            val err = vm.saveServer(serverInput)
                            serverError = err
                            if (err == null) toast.show(serverSavedMsg)
                        },
                        modifier = Modifier.weight(1f),
                        height = Dimens.buttonHeight
                    )
                    // Reset needs no validation: it clears the draft and any error, then always
                    // shows the reset toast.
                    GlassSecondaryButton(
                        text = stringResource(R.string.settings_server_reset),
                        onClick = {
                            vm.resetServer()
                            serverInput = ""
                            serverError = null
                            toast.show(serverResetDoneMsg)
                        },
                        modifier = Modifier.weight(1f),
                        height = Dimens.buttonHeight
                    )
                }

                // —— 存储 ——
                SectionLabel(stringResource(R.string.settings_group_storage), Modifier.padding(horizontal = Dimens.spaceM))

                // cacheSize arrives from the ViewModel as a ready-made display string and is shown
                // unchanged.
                InfoRow(stringResource(R.string.settings_cache_size), cacheSize)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceM),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    val cacheClearedMsg = stringResource(R.string.settings_cache_cleared)
                    // clearCache takes a callback, so the toast appears only when the ViewModel
                    // invokes it, not at click time.
                    GlassSecondaryButton(
                        text = stringResource(R.string.settings_clear_cache),
                        onClick = { vm.clearCache { toast.show(cacheClearedMsg) } },
                        modifier = Modifier.fillMaxWidth(),
                        height = Dimens.buttonHeight
                    )
                }

                // —— 关于 ——
                SectionLabel(stringResource(R.string.settings_about), Modifier.padding(horizontal = Dimens.spaceM))

                // Displayed as the version name followed by the code in parentheses, for example
                // 1.2.0 (12).
                InfoRow(stringResource(R.string.settings_version), "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                InfoRow(stringResource(R.string.settings_protocol_version), PROTOCOL_VERSION)

                // 手动检查更新
                GlassSecondaryButton(
                    text = "检查更新",
                    onClick = {
                        AppContainer.requestUpdateCheck()
                        toast.show("正在检查更新…")
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceXS),
                    height = Dimens.buttonHeight
                )

                // 尾部间距
                Box(Modifier.padding(bottom = Dimens.spaceHuge))
            }
        }
        // Toast 浮层叠在内容之上
        Box(Modifier.fillMaxSize()) {
            // Aligned to the top centre and pushed below the status bar, so toasts do not cover
            // the system icons.
            GlassToastHost(toast, Modifier.align(Alignment.TopCenter).statusBarsPadding())
        }
    }
}

/**
 * The state is hoisted: checked comes from the caller, so the switch visibly flips only after the
 * caller's state updates in response to onCheckedChange.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    FlatListRow(horizontalPadding = Dimens.spaceM) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimaryColor(),
            style = MaterialTheme.typography.bodyLarge
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The title takes all remaining width through weight, which pushes the value text to the row's end
 * edge.
 */
@Composable
private fun InfoRow(title: String, value: String) {
    FlatListRow(horizontalPadding = Dimens.spaceM) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimaryColor(),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(text = value, color = textSecondaryColor(), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Each option pairs the stored key with its localized label. The key, not the label, is passed to
 * onSelect and compared with mode. If mode matches none of the keys, all three buttons render in
 * the secondary style. The buttons share the width equally through weight(1f).
 */
@Composable
private fun ThemeModeRow(mode: String, onSelect: (String) -> Unit) {
    val options = listOf(
        "system" to stringResource(R.string.settings_theme_system),
        "light" to stringResource(R.string.settings_theme_light),
        "dark" to stringResource(R.string.settings_theme_dark)
    )
    FlatListRow(horizontalPadding = Dimens.spaceM) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(R.string.settings_theme),
            color = textPrimaryColor(),
            style = MaterialTheme.typography.bodyLarge
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = Dimens.spaceXS),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
            verticalAlignment = Alignment.Top
        ) {
            // Selection is an exact string match, so a key in any other letter case highlights
            // nothing.
            options.forEach { (value, label) ->
                val selected = value == mode
                // 未选中项以次级样式显示
                GlassPrimaryButton(
                    text = label,
                    onClick = { onSelect(value) },
                    modifier = Modifier.weight(1f),
                    secondary = !selected,
                    height = Dimens.buttonHeight
                )
            }
        }
        }
    }
}

/**
 * The when covers each enum constant with no else branch, so adding a new ValidationError fails
 * compilation until it is given a message here.
 */
internal fun ServerConfig.ValidationError.toMessageRes(): Int = when (this) {
    ServerConfig.ValidationError.EMPTY -> R.string.settings_server_err_empty
    ServerConfig.ValidationError.BAD_SCHEME -> R.string.settings_server_err_scheme
    ServerConfig.ValidationError.BAD_HOST -> R.string.settings_server_err_host
}
