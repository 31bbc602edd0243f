/*
 * Shows QR codes in fixed 300 by 430 dp rounded modal dialogs and hands the drawing to
 * StateQrcode, Qrcode or SyncGoodQrcode. QrDialog chooses the code from mode, and GoodQrDialog
 * only shows synced goods. Both close through the caller's onDismissRequest.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.comiexhibitionhelper.data.model.QrcodeType
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.service.smartTheme

@Composable
fun QrDialog(
    id: String,
    createTime: String,
    list: List<Array<String>>,
    state: String? = null,
    mode: String? = null,
    withPrefix: Boolean = true,
    onDismissRequest: () -> Unit
) {
    // Compose's Dialog calls onDismissRequest on back press or an outside tap, so the caller must
    // clear its own show flag.
    Dialog(onDismissRequest) {
        Box(
            modifier = Modifier.width(300.dp).height(430.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(color = smartTheme(MaterialTheme.colorScheme.surface, Color.White))
                .padding(horizontal = 22.dp,  vertical = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            // Only a mode equal to QrcodeType.State's value takes this branch, which ignores list
            // and uses SnapshotState.New's value when state is null. Any other mode, null
            // included, passes list and the nullable state to Qrcode unchanged.
            if (mode == QrcodeType.State.value) StateQrcode(id, createTime, state ?: SnapshotState.New.value, withPrefix)
            else Qrcode(id, createTime, list, state, withPrefix)
        }
    }
}

@Composable
fun GoodQrDialog(
    syncGoods: List<SyncGood>,
    onDismissRequest: () -> Unit
) {
    Dialog(onDismissRequest) {
        // Unlike QrDialog, this background stays white whatever the theme.
        Box(
            modifier = Modifier.width(300.dp).height(430.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White)
                .padding(horizontal = 22.dp,  vertical = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            SyncGoodQrcode(syncGoods)
        }
    }
}
