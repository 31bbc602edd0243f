/*
 * Shows a fixed-size square tile with rounded corners and a light gray background, holding either
 * an image loaded by Coil from the given path or a centred gray placeholder icon. Each composition
 * logs the path and, when present, whether the file exists and its length.
 */
package com.example.comiexhibitionhelper.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

/**
 * 物品图片组件
 */
@Composable
fun GoodImage(
    path: String?,
    size: Dp = 60.dp,
    cornerRadius: Dp = 8.dp,
    modifier: Modifier = Modifier
) {
    // 调试日志
    Log.d("GoodImage", "图片路径: $path")

    // Clipping before the background makes both the gray fill and the image follow the rounded
    // corners.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color.LightGray)
    ) {
        // A null path and an empty string both fall through to the placeholder.
        if (!path.isNullOrEmpty()) {
            val file = File(path)
            // The File is used only for this log line, with length logged as 0 when the file is
            // missing; loading does not depend on it.
            Log.d("GoodImage", "文件是否存在: ${file.exists()}, 文件大小: ${if (file.exists()) file.length() else 0}")

            // With Crop, the image is scaled to fill the square and its overflowing edges are cut
            // off.
            AsyncImage(
                model = path,  // 直接传递文件路径，由 Coil 加载
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder is 0.4 of the tile, so the default 60dp tile gives a 24dp icon.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
                modifier = Modifier
                    .size(size * 0.4f)
                    .align(Alignment.Center),
                tint = Color.Gray
            )
        }
    }
}
