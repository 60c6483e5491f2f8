/*
 * A grid cell is a drafted media item, an add-image button or an add-video button.
 */
package com.lantezo.app.ui.feature.moments

/** 九宫格格子：草稿媒体（图 / 视频）/「+」添加键（图）/「+」添加键（视频）。 */
internal sealed interface MediaCell {
    data class Item(val item: MomentMediaDraft) : MediaCell
    object AddImage : MediaCell
    object AddVideo : MediaCell
}
