/*
 * Runs both ends of a Bluetooth goods sync. startSyncService opens an RFCOMM listener and starts a
 * scan, and each accepted socket gets its own coroutine. handleGoodsSync serves a decoded request
 * on the receiving side, while syncGoodsToDevice drives the sending side through the client socket
 * from openSocket. Both sides exchange newline-framed UTF-8 text through readLine and writeLine in
 * a fixed order (request, response, then images), so a change to one side's order must be matched
 * on the other. Progress, messages, status and the pending confirmation live in MutableStateFlows
 * that the UI collects, and stopSyncService ends the listener by clearing serverSocket before
 * closing it.
 */
package com.example.comiexhibitionhelper.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.room.withTransaction
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.SyncImageData
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.GoodWithoutSetIds
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Goods sync between two phones over classic Bluetooth (RFCOMM). The messages are those of the
 * Wi-Fi sync, one per line: the sender writes a SyncRequest holding all goods, the receiver asks
 * its user (syncConfirmation), writes the goods with the shared step and answers with a
 * SyncResponse; then the sender writes one "IMAGE:" line per image. Each accepted connection is
 * served by ClientConnectionHandler. State is set on the calling thread, as the ConnectToDevice*
 * status setters do; a sync's result callbacks run on the main thread, after the view model has
 * taken the last message (else its own result text is overwritten).
 */
class BluetoothSyncService(private val context: Context) : GoodsSyncProgress {

    companion object {
        private const val TAG = "BluetoothSyncService"
        /**
         * Name of the service record the listener publishes; clients find the record by
         * SERVICE_UUID, not by this name.
         */
        private const val SERVICE_NAME = "GoodsSync"
        // RFCOMM服务记录的UUID，两台设备相同
        val SERVICE_UUID: UUID = UUID.fromString("83841abd-2d31-4398-afd9-3c63dd8adee2")
    }

    /**
     * Null when the device has no Bluetooth; callers check it before use and then report, return
     * or throw.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * The live listener; stopSyncService sets it to null before closing it, so the accept loop can
     * tell a stop from a failure by identity.
     */
    private var serverSocket: BluetoothServerSocket? = null
    /**
     * The one outgoing socket; openSocket reuses it while it is still connected to the same
     * address, and syncGoodsToDevice closes and clears it when done.
     */
    private var clientSocket: BluetoothSocket? = null
    /**
     * Kept so that discovery registers its receiver only once and stopSyncService can unregister
     * that same instance.
     */
    private var discoveryReceiver: BroadcastReceiver? = null

    // 状态流
    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<BluetoothSyncDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BluetoothSyncDevice>> = _discoveredDevices.asStateFlow()

    /**
     * Internal, unlike the other backing flows, so it can be set from outside this class within
     * the module.
     */
    internal val _connectionStatus = MutableStateFlow(ConnectionStatus.Disconnected)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Non-null only while handleGoodsSync waits for the user's answer; it carries the callbacks
     * that resume that wait.
     */
    private val _syncConfirmation = MutableStateFlow<SyncConfirmation?>(null)
    val syncConfirmation: StateFlow<SyncConfirmation?> = _syncConfirmation.asStateFlow()

    /**
     * Set when a received sync finishes, and kept until clearSyncSuccessMessage.
     */
    private val _syncSuccessMessage = MutableStateFlow("")
    val syncSuccessMessage: StateFlow<String> = _syncSuccessMessage.asStateFlow()

    override val _syncProgress = MutableStateFlow(0f)
    val syncProgress: StateFlow<Float> = _syncProgress.asStateFlow()

    override val _syncMessage = MutableStateFlow("")
    val syncMessage: StateFlow<String> = _syncMessage.asStateFlow()

    /**
     * True only during a transfer: after connecting on the sender, after confirmation on the
     * receiver; cancelSync and the finally blocks reset it.
     */
    private val _isSyncCancellable = MutableStateFlow(false)
    val isSyncCancellable: StateFlow<Boolean> = _isSyncCancellable.asStateFlow()

    // 同步中断标志
    @Volatile
    override var isSyncCancelled = false

    private var onSyncCompleted: (() -> Unit)? = null
    private var onShowToast: ((String) -> Unit)? = null

    // 启动同步服务：监听RFCOMM连接并开始扫描设备
    fun startSyncService() {
        // Copied into a local so the null check smart-casts and the coroutine below uses the same
        // adapter.
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            _syncStatus.value = SyncStatus.Error("蓝牙不可用或未开启")
            _syncMessage.value = "请先开启蓝牙"
            showToast("请先开启蓝牙")
            return
        }
        _syncStatus.value = SyncStatus.Starting
        _syncMessage.value = "准备启动服务..."
        // The accept loop blocks its thread, so it runs on the IO dispatcher in a scope tied to no
        // lifecycle; it ends only when accept throws, as it does once the socket is closed.
        CoroutineScope(Dispatchers.IO).launch {
            val server = try {
                // Can throw IOException, or SecurityException without the connect permission;
                // either is reported as a start failure, and the coroutine ends with no listener
                // set.
                adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID)
            } catch (e: Exception) {
                Log.e(TAG, "启动蓝牙服务失败", e)
                _syncStatus.value = SyncStatus.Error("启动服务失败: ${e.message}")
                _syncMessage.value = "服务启动失败"
                return@launch
            }
            serverSocket = server
            _syncStatus.value = SyncStatus.Discovering
            _syncMessage.value = "服务已启动，正在寻找设备..."
            // Scanning starts only once the listener is up, so this phone can already be reached
            // by any peer it finds.
            startDeviceDiscovery()

            try {
                while (true) {
                    // Blocks until a peer connects or the server socket is closed, which throws
                    // IOException.
                    val socket = server.accept()
                    // 服务已停止
                    if (serverSocket !== server) {
                        // A connection accepted just as the service stopped is closed instead of
                        // served.
                        socket.close()
                        break
                    }
                    // Each peer runs in its own child coroutine, so the loop returns to accept at
                    // once and several peers can be served in parallel.
                    launch { ClientConnectionHandler(socket, this@BluetoothSyncService).run() }
                }
            } catch (e: IOException) {
                // After stopSyncService, serverSocket is null, so the exception from the closed
                // socket is silent and the status stays as the stop left it.
                if (serverSocket === server) {
                    Log.e(TAG, "接受蓝牙连接失败", e)
                    _syncStatus.value = SyncStatus.Error("接受连接失败: ${e.message}")
                }
            }
        }
    }

    // 停止同步服务
    fun stopSyncService() {
        _syncStatus.value = SyncStatus.Stopping
        try {
            // Throws SecurityException without the scan permission; the stop goes on regardless.
            bluetoothAdapter?.cancelDiscovery()
        } catch (e: SecurityException) {
            Log.w(TAG, "停止扫描失败: ${e.message}")
        }
        discoveryReceiver?.let { receiver ->
            try {
                // Unregistered on the application context it was registered with;
                // IllegalArgumentException means it was not registered.
                context.applicationContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "注销广播接收器失败: ${e.message}")
            }
        }
        discoveryReceiver = null
        val server = serverSocket
        // Cleared before the close so that the accept loop's IOException is read as a stop, not as
        // an error.
        serverSocket = null
        try {
            server?.close()
            clientSocket?.close()
        } catch (e: IOException) {
            Log.w(TAG, "关闭蓝牙socket时发生异常: ${e.message}")
        }
        clientSocket = null
        ConnectToDeviceDisconnected(this)()
        _syncStatus.value = SyncStatus.Idle
        _syncMessage.value = ""
    }

    // 中断同步操作
    fun cancelSync() {
        // Only sets the volatile flag; the sender and receiver loops check it between messages, so
        // a read or write already under way finishes and the next check throws.
        isSyncCancelled = true
        _syncProgress.value = 0f
        _syncMessage.value = "同步已中断"
        _isSyncCancellable.value = false
    }

    // 扫描设备：先列出已配对的设备，再加入扫描发现的设备
    fun startDeviceDiscovery() {
        val adapter = bluetoothAdapter ?: return
        try {
            // The list is replaced, not appended to: bonded devices come first (orEmpty covers a
            // null set), sorted by name, and scan results are merged in later.
            _discoveredDevices.value = adapter.bondedDevices.orEmpty()
                .map { BluetoothSyncDevice(deviceName(it), it.address) }
                .sortedBy { it.name }
            // The receiver is created and registered once; later calls only restart the scan.
            if (discoveryReceiver == null) {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        when (intent.action) {
                            BluetoothDevice.ACTION_FOUND -> {
                                val device = IntentCompat.getParcelableExtra(
                                    intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                                ) ?: return
                                // Duplicates are dropped by address, since a device can be
                                // reported more than once and a bonded device may also be found by
                                // the scan.
                                if (_discoveredDevices.value.none { it.address == device.address }) {
                                    _discoveredDevices.value = (_discoveredDevices.value +
                                        BluetoothSyncDevice(deviceName(device), device.address)).sortedBy { it.name }
                                }
                            }
                            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                                _syncMessage.value = "扫描完成，共 ${_discoveredDevices.value.size} 台设备"
                            }
                        }
                    }
                }
                val filter = IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_FOUND)
                    addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                }
                // Registered on the application context, so it keeps receiving until
                // stopSyncService unregisters it.
                ContextCompat.registerReceiver(
                    context.applicationContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED
                )
                discoveryReceiver = receiver
            }
            // Cancelling first makes a repeat call restart the scan from the beginning.
            adapter.cancelDiscovery()
            adapter.startDiscovery()
            _syncMessage.value = "正在扫描蓝牙设备..."
        } catch (e: SecurityException) {
            Log.e(TAG, "扫描蓝牙设备失败", e)
            _syncMessage.value = "缺少蓝牙权限，无法扫描设备"
            showToast("缺少蓝牙权限，无法扫描设备")
        }
    }

    // 连接设备
    fun connectToDevice(device: BluetoothSyncDevice, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Runs on IO because connect() blocks; onSuccess and onError are called on that IO thread,
        // not on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                openSocket(device)
                _syncStatus.value = SyncStatus.Connected
                onSuccess()
            } catch (e: Exception) {
                Log.e(TAG, "连接设备失败: ${device.address}", e)
                onError("连接失败: ${e.message}")
            }
        }
    }

    // 打开到该设备的RFCOMM连接（已连接时沿用）
    private fun openSocket(device: BluetoothSyncDevice): BluetoothSocket {
        // Reuse needs both a live connection and the same address; otherwise the old socket is
        // closed and a new one is made.
        clientSocket?.takeIf { it.isConnected && it.remoteDevice?.address == device.address }?.let { return it }
        try {
            clientSocket?.close()
            ConnectToDeviceConnecting(this)()
            val adapter = bluetoothAdapter ?: throw IOException("蓝牙不可用")
            // Discovery is stopped before connecting, since an ongoing scan slows an RFCOMM
            // connect.
            adapter.cancelDiscovery()
            val socket = adapter.getRemoteDevice(device.address).createRfcommSocketToServiceRecord(SERVICE_UUID)
            // Stored before connect(), so stopSyncService can close a socket that is still
            // connecting.
            clientSocket = socket
            socket.connect()
            ConnectToDeviceConnected(this)()
            return socket
        } catch (e: Exception) {
            // On any failure the half-made socket is closed and cleared and the status is set
            // back, then the original exception is rethrown to the caller.
            try {
                clientSocket?.close()
            } catch (closeException: IOException) {
                Log.w(TAG, "关闭蓝牙socket时发生异常: ${closeException.message}")
            }
            clientSocket = null
            ConnectToDeviceDisconnected(this)()
            throw e
        }
    }

    // 同步商品到设备
    fun syncGoodsToDevice(
        device: BluetoothSyncDevice,
        goods: List<Good>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Reset here so that a cancel left over from an earlier run does not stop this
                // one.
                isSyncCancelled = false
                // A failure to connect goes to the catch below before any Syncing status is set.
                val socket = openSocket(device)

                _syncStatus.value = SyncStatus.Syncing
                _connectionStatus.value = ConnectionStatus.Transferring
                _syncProgress.value = 0f
                _syncMessage.value = "准备同步 ${goods.size} 个商品..."
                _isSyncCancellable.value = true

                val db = GlobalStore.db.value ?: throw Exception("数据库未初始化")
                // Goods without an id are left out here, so they are sent with an empty tag list.
                val goodIds = goods.mapNotNull { it.id }
                // Loads every good with its tags and keeps only the ones being sent, as a map from
                // id to tag names.
                val tagsByGoodId = db.goodDao().getGoodWithTags().filter { it.good.id in goodIds }
                    .associate { it.good.id to it.tags.map { tag -> tag.name } }

                // 读取本地图片文件
                val imageDataMap = goods.mapNotNull { good ->
                    val imagePath = good.img?.takeIf { it.isNotEmpty() && File(it).exists() }
                    // Keys are image paths, so goods sharing one file read and encode it only
                    // once; empty paths and missing files are left out, and such goods are sent
                    // with img null.
                    imagePath?.let { it to Base64.encodeToString(File(it).readBytes(), Base64.NO_WRAP) }
                }.toMap()

                // A null id is sent as 0.
                val syncGoods = goods.map { good ->
                    SyncGood(
                        id = good.id ?: 0,
                        name = good.name,
                        price = good.price,
                        stock = good.stock,
                        tags = tagsByGoodId[good.id] ?: emptyList(),
                        setIds = good.setIds,
                        remark = good.remark,
                        uuid = good.uuid,
                        img = good.img?.takeIf { it in imageDataMap }
                    )
                }
                // The whole goods list travels as one JSON string inside the request's data field.
                val request = SyncRequest(
                    type = SyncRequestType.GOODS_SYNC,
                    data = Json.encodeToString(syncGoods)
                )
                if (isSyncCancelled) throw Exception("同步已中断")
                writeLine(socket.outputStream, Json.encodeToString(request))
                _syncProgress.value = 0.2f
                _syncMessage.value = "商品数据已发送，等待对方确认..."

                // Blocks until the receiver has asked its user and stored the goods, so the wait
                // can be long; EOFException here means the peer closed the connection.
                val response = Json.decodeFromString<SyncResponse>(readLine(socket.inputStream))
                // A refusal or failure on the other side ends the sync here; the finally block
                // still closes the socket.
                if (!response.success) {
                    _syncProgress.value = 0f
                    _syncMessage.value = "同步失败: ${response.message}"
                    withContext(Dispatchers.Main) { onError("同步失败: ${response.message}") }
                    return@launch
                }

                // 对方已保存商品，发送图片数据
                goods.forEachIndexed { index, good ->
                    if (isSyncCancelled) throw Exception("同步已中断")
                    // Images are sent in goods order and only for goods sent with an img, which
                    // gives the order and count the receiver reads by: if only the second of three
                    // goods has a readable image, exactly one IMAGE line is written.
                    val imagePath = good.img
                    val imageBase64 = imagePath?.let { imageDataMap[it] }
                    if (imagePath != null && imageBase64 != null) {
                        val imageData = SyncImageData(path = imagePath, data = imageBase64)
                        writeLine(socket.outputStream, "IMAGE:${Json.encodeToString(imageData)}")
                    }
                    // Images fill 0.2 to 0.95: with 4 goods it is 0.2 + 1/4 × 0.75 = 0.3875 after
                    // the first and 0.95 after the last; an empty list skips the loop, so there is
                    // no division by zero.
                    _syncProgress.value = 0.2f + (index + 1).toFloat() / goods.size * 0.75f
                    _syncMessage.value = "正在发送图片数据 (${index + 1}/${goods.size})..."
                }

                _syncProgress.value = 1f
                _syncMessage.value = "同步完成！总共发送 ${goods.size} 个商品"
                // The callback runs on Main only after the final message has been set.
                withContext(Dispatchers.Main) { onSuccess() }
            } catch (e: Exception) {
                Log.e(TAG, "同步商品数据失败", e)
                _syncProgress.value = 0f
                _syncMessage.value = "同步失败: ${e.message}"
                withContext(Dispatchers.Main) { onError("同步失败: ${e.message}") }
            } finally {
                // Runs after success, failure and refusal alike, so each sync opens a fresh
                // connection.
                try {
                    clientSocket?.close()
                } catch (e: IOException) {
                    Log.w(TAG, "关闭蓝牙socket时发生异常: ${e.message}")
                }
                clientSocket = null
                _isSyncCancellable.value = false
                // Goes back to Running while the listener is still up, else to Idle.
                _syncStatus.value = if (serverSocket != null) SyncStatus.Running else SyncStatus.Idle
                ConnectToDeviceDisconnectedAfterConnected(this@BluetoothSyncService)()
            }
        }
    }

    // 读取一行消息（请求、响应或图片）
    fun readLine(inputStream: InputStream): String {
        // Bytes are collected first and decoded once at the end, so a UTF-8 character of several
        // bytes is never decoded in parts.
        val bytes = ByteArrayOutputStream()
        while (true) {
            // One read per byte; the newline ends the line and is not returned, and end of stream
            // throws, even in the middle of a line.
            val b = inputStream.read()
            if (b < 0) throw EOFException("连接已关闭")
            if (b == '\n'.code) break
            bytes.write(b)
        }
        return bytes.toString("UTF-8")
    }

    private fun writeLine(outputStream: OutputStream, message: String) {
        // The newline is the frame end that readLine looks for; toByteArray uses UTF-8 to match
        // readLine's decode, and the default Json writes no raw newlines, so a message is never
        // split.
        outputStream.write((message + "\n").toByteArray())
        outputStream.flush()
    }

    // 处理商品同步请求：确认后写入商品，再接收图片
    suspend fun handleGoodsSync(request: SyncRequest, outputStream: OutputStream, socket: BluetoothSocket) {
        try {
            // The goods are decoded before the user is asked, so a malformed payload goes straight
            // to the error response.
            val syncGoods = Json.decodeFromString<List<SyncGood>>(request.data)
            _connectionStatus.value = ConnectionStatus.Connected

            // UI层同步确认
            val confirmed = suspendCancellableCoroutine<Boolean> { continuation ->
                _syncConfirmation.value = SyncConfirmation(
                    goodsCount = syncGoods.size,
                    sourceDevice = deviceName(socket.remoteDevice),
                    onConfirm = ConfirmResultAccept(continuation),
                    onReject = ConfirmResultReject(continuation)
                )
            }
            // Reached once the confirmation resumes this coroutine; the prompt is cleared for both
            // answers, and the socket stays open the whole time.
            _syncConfirmation.value = null

            // A refusal is answered so that the sender stops waiting; the finally block still
            // closes the socket.
            if (!confirmed) {
                writeLine(outputStream, Json.encodeToString(SyncResponse(success = false, message = "用户拒绝同步")))
                _syncMessage.value = "已拒绝同步"
                return
            }

            isSyncCancelled = false
            _connectionStatus.value = ConnectionStatus.Transferring
            _isSyncCancellable.value = true
            _syncProgress.value = 0.1f
            _syncMessage.value = "保存商品数据到数据库..."

            val db = GlobalStore.db.value ?: throw Exception("数据库未初始化")
            val syncedCount = AtomicInteger()
            // All goods are written in one Room transaction: if any write throws, none is kept and
            // the sender gets a failure response instead of success.
            db.withTransaction {
                performGoodsSync(syncGoods, syncedCount, db)
            }
            // Success is sent only after the transaction has committed, and only this response
            // lets the sender start on the images.
            writeLine(outputStream, Json.encodeToString(SyncResponse(success = true, message = "同步成功")))

            // 接收图片数据，按UUID更新商品图片
            val imageGoods = syncGoods.filter { !it.img.isNullOrEmpty() }
            // Reads one IMAGE line per good that arrived with an img, in list order; each image is
            // tied to syncGood by its position, not by the path inside the message.
            imageGoods.forEachIndexed { index, syncGood ->
                if (isSyncCancelled) throw Exception("同步已中断")
                // Receiving fills 0.5 to 0.9 and counts images done before each one: with 4 images
                // the loop shows 0.5, 0.6, 0.7 and 0.8, then 1 after the loop.
                _syncProgress.value = 0.5f + index.toFloat() / imageGoods.size * 0.4f
                _syncMessage.value = "接收图片: ${syncGood.name}"
                val imageData = Json.decodeFromString<SyncImageData>(
                    readLine(socket.inputStream).removePrefix("IMAGE:")
                )
                // Each image gets a new file under filesDir; the index keeps names apart within
                // the same millisecond.
                val imageFile = File(context.filesDir, "good_${System.currentTimeMillis()}_$index.jpg")
                imageFile.writeBytes(Base64.decode(imageData.data, Base64.NO_WRAP))
                // The stored good is found by uuid; with no uuid or no match the file is still
                // written, but no good points to it.
                val matchedGood = syncGood.uuid?.let { db.goodDao().findGoodByUUID(it) }
                if (matchedGood != null) {
                    // The matched good is rewritten with its own values and only the new image
                    // path; this update leaves setIds untouched.
                    db.goodDao().updateGood(
                        GoodWithoutSetIds(
                            id = matchedGood.id!!,
                            groupId = matchedGood.groupId,
                            name = matchedGood.name,
                            price = matchedGood.price,
                            remark = matchedGood.remark,
                            stock = matchedGood.stock,
                            img = imageFile.absolutePath,
                            uuid = matchedGood.uuid
                        )
                    )
                }
            }

            _syncProgress.value = 1f
            _syncMessage.value = "同步完成"
            // The count comes from syncedCount, filled during the transaction step, not from the
            // number of goods received.
            _syncSuccessMessage.value = "成功同步 ${syncedCount.get()} 个商品"
            withContext(Dispatchers.Main) {
                onSyncCompleted?.invoke()
            }
            showToast(_syncSuccessMessage.value)
        } catch (e: Exception) {
            // A failure before or after the success response both try to send an error response;
            // an IOException while sending it is only logged.
            Log.e(TAG, "处理商品同步请求失败", e)
            _syncProgress.value = 0f
            _syncMessage.value = "同步失败: ${e.message}"
            try {
                writeLine(outputStream, Json.encodeToString(SyncResponse(success = false, message = "处理失败: ${e.message}")))
            } catch (sendException: IOException) {
                Log.e(TAG, "发送错误响应失败", sendException)
            }
        } finally {
            // The socket is closed on every path, so one connection carries exactly one sync.
            _isSyncCancellable.value = false
            try {
                socket.close()
            } catch (e: IOException) {
                Log.w(TAG, "关闭蓝牙socket时发生异常: ${e.message}")
            }
        }
    }

    // 检查蓝牙权限，返回给用户看的说明
    fun checkBluetoothPermissions(): String {
        // From Android 12 on, scan and connect have their own permissions; on earlier versions the
        // legacy pair is checked instead, and location is checked on both.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            listOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        val adapterState = when {
            bluetoothAdapter == null -> "设备不支持蓝牙"
            bluetoothAdapter.isEnabled -> "已开启"
            else -> "未开启"
        }
        // One line per permission follows the adapter line, named by the part after the last dot:
        // android.permission.BLUETOOTH_SCAN shows as BLUETOOTH_SCAN.
        return "蓝牙: $adapterState\n" + permissions.joinToString("\n") { permission ->
            val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            "${permission.substringAfterLast('.')}: ${if (granted) "已授权" else "未授权"}"
        }
    }

    private fun deviceName(device: BluetoothDevice?): String {
        // Reading the name can throw SecurityException without the connect permission; the
        // address, then a fixed text, is used instead.
        return try {
            device?.name ?: device?.address ?: "蓝牙设备"
        } catch (e: SecurityException) {
            device?.address ?: "蓝牙设备"
        }
    }

    private fun showToast(message: String) {
        // Switches to Main so callers on IO threads can show a toast; does nothing until
        // setOnShowToast has been called.
        CoroutineScope(Dispatchers.Main).launch {
            onShowToast?.invoke(message)
        }
    }

    // 设置同步完成回调
    fun setOnSyncCompleted(callback: () -> Unit) {
        onSyncCompleted = callback
    }

    fun setOnShowToast(callback: (String) -> Unit) {
        onShowToast = callback
    }

    // 清除同步确认状态
    fun clearSyncConfirmation() {
        _syncConfirmation.value = null
    }

    // 清除同步成功消息
    fun clearSyncSuccessMessage() {
        _syncSuccessMessage.value = ""
    }
}
