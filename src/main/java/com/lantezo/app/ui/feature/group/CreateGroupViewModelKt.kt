@file:JvmName("CreateGroupViewModelKt")

package com.lantezo.app.ui.feature.group

/** 是否可以提交建群操作。 */
val CreateGroupUiState.canSubmit: Boolean
    get() = name.isNotBlank() && selectedIds.isNotEmpty() && !creating
