package com.lantezo.app.ui.feature.group

/** Local state for the create form. */
internal data class FormState(
    val name: String,
    val keyword: String,
    val selectedIds: Set<String>,
    val creating: Boolean,
    val errorCode: String?,
)
