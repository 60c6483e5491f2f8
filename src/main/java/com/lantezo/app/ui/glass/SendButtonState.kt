package com.lantezo.app.ui.glass

/**
 * 发送按钮的视觉状态。
 */
enum class SendButtonState { IDLE, LOADING, SUCCESS }
