package com.lantezo.app.ui.feature.moments

/** Action icon enum — `Like` / `Comment`. */
private enum class ActionIcon { LIKE, COMMENT }
