/*
 * Renders one PDF page into a white-backed bitmap at twice its size, capped per side, and returns
 * it with the page count; any failure, including an empty PDF, becomes a failed Result.
 */
package com.pridador.vylety.ui.documents

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal suspend fun renderPdfPage(file: File, pageIndex: Int): Result<Pair<Int, Bitmap>> {
    return runCatching {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fileDescriptor ->
            PdfRenderer(fileDescriptor).use { renderer ->
                val pageCount = renderer.pageCount
                check(pageCount > 0) { "PDF neobsahuje žádné stránky." }

                // Out-of-range indexes are clamped, so 7 on a 3-page file opens page 2.
                renderer.openPage(pageIndex.coerceIn(0, pageCount - 1)).use { page ->
                    val scale = 2f
                    // A 1300-point-wide page would give 2600, cut to 2400; each side is capped on
                    // its own.
                    val width = (page.width * scale).roundToInt().coerceAtMost(2400)
                    val height = (page.height * scale).roundToInt().coerceAtMost(3400)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pageCount to bitmap
                }
            }
        }
    }
}
