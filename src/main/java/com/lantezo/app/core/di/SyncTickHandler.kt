/*
 * Takes a Long and returns at once; the value is ignored.
 */
package com.lantezo.app.core.di

/** 同步回调（Long 参数），当前不做任何处理。 */
internal class SyncTickHandler {
    suspend operator fun invoke(it: Long) {}
}
