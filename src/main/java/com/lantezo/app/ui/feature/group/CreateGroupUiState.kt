package com.lantezo.app.ui.feature.group

import com.lantezo.app.domain.model.User

/** 建群 UI 状态。 */
data class CreateGroupUiState(
    val name: String = "",
    val friends: List<User> = emptyList(),
    val keyword: String = "",
    val selectedIds: Set<String> = emptySet(),
    val creating: Boolean = false,
    val errorCode: String? = null,
)

/** 是否可以提交建群操作。 */
val CreateGroupUiState.canSubmit: Boolean
    get() = name.isNotBlank() && selectedIds.isNotEmpty() && !creating
