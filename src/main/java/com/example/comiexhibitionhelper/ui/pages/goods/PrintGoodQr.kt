/*
 * Follows the same steps as printGoodBarCode: connect, print the given text, disconnect, and show
 * an error snackbar when connecting fails.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

// Connects to the printer, prints the text and disconnects
suspend fun printGoodQr(
    blueToothVM: BlueToothVM,
    text: String,
    context: AppUIContext
) {
    // The lambda only posts the error message; connectPrinter decides when it runs.
    val printer = blueToothVM.connectPrinter {
        context.useMessage(
            UseMessageParams(
                "连接打印机失败",
                type = SnackbarType.Error
            )
        )
    }

    // A null printer skips both printing and disconnecting.
    printer?.printFormattedText(text)?.disconnectPrinter()
}
