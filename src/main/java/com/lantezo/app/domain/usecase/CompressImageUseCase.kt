/*
 * Compresses an image URI through ImageCompressor using the shared maximum edge and JPEG quality
 * constants; thumbnail generation is on by default.
 */
package com.lantezo.app.domain.usecase

import android.content.Context
import android.net.Uri
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.util.ImageCompressor

class CompressImageUseCase(private val context: Context) {
    suspend operator fun invoke(
        uri: Uri,
        makeThumb: Boolean = true,
    ) = ImageCompressor.compress(context, uri, Constants.File.MAX_IMAGE_EDGE, Constants.File.JPEG_QUALITY, makeThumb)
}
