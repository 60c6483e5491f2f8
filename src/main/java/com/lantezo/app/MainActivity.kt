package com.lantezo.app

import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * 唯一的 Activity：承载 Compose 界面。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
