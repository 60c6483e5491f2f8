package com.lantezo.app.ui.feature.chat

/** 顶部栏图标按钮语义。 */
enum class TopBarIconKind { BACK, MORE }
