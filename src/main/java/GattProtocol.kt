/*
 * Decodes bytes a Bluetooth client writes into text and dispatches on the command name before the
 * first colon. The composable captures a context and returns a callback that logs the string and
 * passes it to execProtocol. Only "test" is recognised, which logs and shows a toast.
 */
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.service.gatt.ResponseToClient

fun execProtocol(text: String?, context: Context) {
    if(text.isNullOrEmpty()) return
    // the command name is the part before the first ':'
    val colonIndex = text.indexOfFirst { it == ':' }
    // For example, "test:abc" gives "test", and "test" without a colon gives the whole text.
    val command = if(colonIndex == -1) text else text.slice(0 until colonIndex)
    Log.println(Log.INFO, "bnt", command)

    // Unknown commands match no branch and are ignored.
    when(command) {
        "test" -> testProtocol(context)
    }
}

fun testProtocol(context: Context) {
    scope {
        Log.println(Log.INFO, "bnt", "ok")
        Toast.makeText(context, "收到蓝牙测试信息", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun gattServerCb(): ResponseToClient {
    // The context is read during composition and kept for later callbacks.
    val context = LocalContext.current
    return object : ResponseToClient {
        override fun gattServerCallback(
            value: ByteArray?,
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            // A null value gives a null message, which execProtocol ignores.
            val msg = value?.let { String(it) }

            Log.println(Log.INFO, "bnt", "msg:$msg")
            execProtocol(msg, context)
        }
    }
}
