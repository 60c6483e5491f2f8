package com.lantezo.app.ui.feature.moments

/** Action icon enum — `Like` / `Comment`. */
internal enum class ActionIcon { LIKE, COMMENT }
