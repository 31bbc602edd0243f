/*
 * Runs a local-network sync endpoint that finds peers by UDP broadcast and moves goods and their
 * images between devices over TCP, reporting progress through state flows. startSyncService opens
 * a TCP server on syncPort and then starts discovery, where a UDP listener on udpDiscoveryPort
 * collects peers announced as JSON SyncDevice packets into discoveredDevices and answers each new
 * one. A sender calls syncGoodsToDevice, which writes one newline-ended GOODS_SYNC request, waits
 * for one SyncResponse, then streams one IMAGE: line per readable image in goods order. The
 * receiver's handleGoodsSync asks the UI through syncConfirmation, saves the goods in a Room
 * transaction, replies, and then waitForImageData pulls the image lines in that same order, with
 * imageReceiveBuffer carrying leftover bytes from one call to the next. Cancellation is a volatile
 * flag checked between steps, and stopSyncService closes the server, listener and outgoing sockets
 * so that their blocking loops end.
 */
package com.example.comiexhibitionhelper.service

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.util.Log
import androidx.room.withTransaction
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.SyncImageData
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.GoodWithoutSetIds
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Ports default to the companion constants and can be replaced per instance; every broadcast and
 * reply is sent to the same udpDiscoveryPort that the listener binds, so two peers find each other
 * only when both use the same value. Several flows are internal or override GoodsSyncProgress
 * members, and helper objects such as StartSyncStarting are constructed with this instance.
 */
class WiFiSyncService(
    private val context: Context,
    private val syncPort: Int = SYNC_PORT,
    private val udpDiscoveryPort: Int = UDP_DISCOVERY_PORT
) : GoodsSyncProgress {

    companion object {
        private const val TAG = "WiFiSyncService"
        /**
         * Fixed TCP port: if another socket already holds it, the ServerSocket constructor in
         * startServer throws and the service reports a start failure rather than trying another
         * port.
         */
        const val SYNC_PORT = 8080 // 默认端口，不进行端口冲突处理
        /**
         * Serves as both the bind port of the listener and the destination port of every broadcast
         * and unicast reply.
         */
        const val UDP_DISCOVERY_PORT = 9090 // UDP设备发现端口
    }

    // WiFi Direct管理器
    private var wifiP2pManager: WifiP2pManager? = null

    // 服务器socket
    private var serverSocket: ServerSocket? = null
    /**
     * Outgoing connection used by connectToDevice and syncGoodsToDevice; the sync reuses it only
     * while it is open and already points at the target's address and port, and closes it when the
     * sync ends on any path.
     */
    private var clientSocket: Socket? = null
    
    // UDP设备发现相关
    private var udpSocket: DatagramSocket? = null
    /**
     * Handle of the current listener coroutine. Cancelling it cannot wake a thread blocked in
     * DatagramSocket.receive, which is why stopUdpDiscovery also closes udpSocket.
     */
    private var udpDiscoveryJob: Job? = null
    /**
     * Handle of the one-shot broadcast coroutine, which is started only after the listener has
     * bound its socket.
     */
    private var udpBroadcastJob: Job? = null
    
    // 设备发现去重缓存
    private val deviceMap = ConcurrentHashMap<String, SyncDevice>()

    // 状态流
    internal val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    /**
     * Read-only view for collectors; _syncStatus is internal, so it can be written from anywhere
     * in the module.
     */
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    /**
     * Kept unique by ipAddress and sorted by name; every change assigns a new list, so collectors
     * always receive a new value instead of a mutated old one.
     */
    internal val _discoveredDevices = MutableStateFlow<List<SyncDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<SyncDevice>> = _discoveredDevices.asStateFlow()

    internal val _connectionStatus = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Disconnected)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Non-null only while an incoming sync waits for the user's answer; handleGoodsSync posts it
     * and clears it once the waiting coroutine has been resumed.
     */
    private val _syncConfirmation = MutableStateFlow<SyncConfirmation?>(null)
    val syncConfirmation: StateFlow<SyncConfirmation?> = _syncConfirmation.asStateFlow()

    /**
     * An empty string stands for no message; clearSyncSuccessMessage writes empty again.
     */
    internal val _syncSuccessMessage = MutableStateFlow<String>("")
    val syncSuccessMessage: StateFlow<String> = _syncSuccessMessage.asStateFlow()

    // 同步进度相关的StateFlow
    override val _syncProgress = MutableStateFlow(0f)
    /**
     * Ranges from 0 to 1. The sender shows 0.2 once the request is written and fills 0.2 to 0.95
     * while sending images; the receiver shows 0.1 during the database step and 0.5 to 0.9 while
     * receiving images.
     */
    val syncProgress: StateFlow<Float> = _syncProgress.asStateFlow()
    
    override val _syncMessage = MutableStateFlow("")
    val syncMessage: StateFlow<String> = _syncMessage.asStateFlow()
    
    /**
     * True from the start of a transfer until it ends or cancelSync runs, so it tracks whether a
     * cancel can still affect the running transfer.
     */
    private val _isSyncCancellable = MutableStateFlow(false)
    val isSyncCancellable: StateFlow<Boolean> = _isSyncCancellable.asStateFlow()
    
    // 同步中断标志
    @Volatile
    override var isSyncCancelled = false
    
    // 同步完成回调
    internal var onSyncCompleted: (() -> Unit)? = null
    
    // 缓存设备名称以避免重复计算
    private var cachedDeviceName: String? = null
    
    // 图片接收缓冲区
    private val imageReceiveBuffer = StringBuilder()

    init {
        initWiFiServices()
    }

    private fun initWiFiServices() {
        wifiP2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    }
    
    // 中断同步操作
    fun cancelSync() {
        // Only raises the flag and resets the visible progress. The running transfer stops at its
        // next check of isSyncCancelled, which both sides make before each image; every new sync
        // clears the flag at its start, so a cancel issued while nothing is running has no effect.
        isSyncCancelled = true
        _syncProgress.value = 0f
        _syncMessage.value = "同步已中断"
        _isSyncCancellable.value = false
        Log.d(TAG, "同步操作已中断")
    }

    // 启动同步服务
    fun startSyncService() {
        // All work runs on an IO coroutine because binding the ServerSocket blocks; every visible
        // state change first switches to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 在主线程显示准备状态
                withContext(Dispatchers.Main) {
                    // The starting state is delegated to StartSyncStarting, which is constructed
                    // with this instance and then invoked.
                    StartSyncStarting(this@WiFiSyncService)()
                    _syncMessage.value = "准备启动服务..."
                    Log.d(TAG, "开始启动同步服务")
                }

                // 启动服务器
                startServer { serverStarted ->
                    if (serverStarted) {
                        // 启动设备发现
                        startDeviceDiscovery()

                        // 在主线程更新状态
                        CoroutineScope(Dispatchers.Main).launch {
                            // The callback runs synchronously on the IO thread inside startServer
                            // and is not a suspending lambda, so withContext is unavailable here
                            // and a new Main coroutine is launched for the state change instead.
                            _syncStatus.value = SyncStatus.Discovering
                            _syncMessage.value = "服务已启动，正在寻找设备..."
                            Log.d(TAG, "服务启动成功，状态更新为Discovering")
                        }

                        Log.d(TAG, "WiFi同步服务已启动")
                    } else {
                        // A false result means the server socket could not be bound, for example
                        // because syncPort is taken; discovery is not started in that case.
                        CoroutineScope(Dispatchers.Main).launch {
                            StartSyncError(this@WiFiSyncService)()
                            _syncMessage.value = "服务启动失败"
                            Log.e(TAG, "服务启动失败，状态更新为Error")
                        }

                        Log.e(TAG, "服务器启动失败")
                    }
                }

            } catch (e: Exception) {
                // Reached when the Main-thread preparation step throws; a failed bind arrives
                // through the callback's false branch instead.
                withContext(Dispatchers.Main) {
                    StartSyncErrorFallback(this@WiFiSyncService)()
                    _syncMessage.value = "服务启动异常"
                }
                Log.e(TAG, "启动WiFi同步服务失败: ${e.message}", e)
            }
        }
    }

    // 启动服务器
    private fun startServer(onServerStarted: (Boolean) -> Unit) {
        try {
            // Binding happens here, synchronously, so a port clash reaches the catch below before
            // any accept loop exists.
            serverSocket = ServerSocket(syncPort)
            Log.d(TAG, "服务器启动成功，监听端口: $syncPort")

            // The accept loop lives in its own coroutine so that startServer can report success
            // right away; it keeps accepting until stopSyncService closes serverSocket.
            CoroutineScope(Dispatchers.IO).launch {
                while (!serverSocket!!.isClosed) {
                    try {
                        // accept blocks; closing the server socket from another thread makes it
                        // throw, and the isClosed check in the loop condition then ends the loop.
                        val client = serverSocket!!.accept()
                        // Each client is handed off at once, so a long-running sync on one
                        // connection does not hold up the next accept.
                        handleClientConnection(client)
                    } catch (e: Exception) {
                        // Exceptions after the socket is closed are the normal shutdown path and
                        // are not logged.
                        if (!serverSocket!!.isClosed) {
                            Log.e(TAG, "处理客户端连接失败", e)
                        }
                    }
                }
            }

            // Success is reported once the socket is bound, before any client has connected.
            onServerStarted(true)
        } catch (e: Exception) {
            Log.e(TAG, "启动服务器失败", e)
            onServerStarted(false)
        }
    }

    // 处理客户端连接
    private fun handleClientConnection(client: Socket) {
        // 每个连接只处理一个请求（商品同步时图片随后在同一连接上接收）
        CoroutineScope(Dispatchers.IO).launch { WiFiClientConnectionHandler(client, this@WiFiSyncService)(this) }
    }

    // 设备发现
    fun startDeviceDiscovery() {
        // Stops any earlier discovery, lets StartDeviceDiscoveryClear run on Main, then restarts
        // UDP discovery, so a restart always begins from an empty deviceMap.
        CoroutineScope(Dispatchers.IO).launch {
            Log.d(TAG, "开始设备发现...")

            // 停止之前的发现
            stopUdpDiscovery()

            withContext(Dispatchers.Main) {
                StartDeviceDiscoveryClear(this@WiFiSyncService)()
            }

            // 启动UDP发现
            startUdpDiscovery()


        }
    }
    
    // UDP设备发现实现
    fun startUdpDiscovery() {
        // Runs as its own coroutine and therefore returns before the listener is bound;
        // broadcasting waits for the listener's callback.
        CoroutineScope(Dispatchers.IO).launch {
            Log.d(TAG, "启动UDP设备发现...")
            
            // 停止之前的UDP发现
            stopUdpDiscovery()
            
            // 启动UDP监听器
            startUdpListener { listenerStarted ->
                if (listenerStarted) {
                    // Broadcasting only after the bind means replies that peers send back to
                    // udpDiscoveryPort already have a socket to arrive at.
                    Log.d(TAG, "UDP监听器启动成功，开始发送广播")
                    // 发送UDP广播
                    sendUdpBroadcast()
                } else {
                    Log.e(TAG, "UDP监听器启动失败")
                }
            }
        }
    }
    
    // 启动UDP监听器
    private fun startUdpListener(onListenerStarted: (Boolean) -> Unit) {
        // 先停止现有的UDP监听器
        stopUdpDiscovery()
        
        // The job is stored so stopUdpDiscovery can cancel it; because the socket is opened inside
        // the coroutine, success or failure is reported through the callback rather than a return
        // value.
        udpDiscoveryJob = CoroutineScope(Dispatchers.IO).launch {
            // 本监听器自己的socket：重新发现时新的监听器可能已换上新的socket
            var ownSocket: DatagramSocket? = null
            try {
                Log.d(TAG, "创建UDP socket，端口: $udpDiscoveryPort")
                // Binds the discovery port on all interfaces; if the port is held by another
                // socket, the constructor throws and the outer catch reports false.
                ownSocket = DatagramSocket(udpDiscoveryPort)
                // Publishing the socket in the shared field lets stopUdpDiscovery close it and so
                // break the blocking receive below.
                udpSocket = ownSocket
                udpSocket?.reuseAddress = true
                udpSocket?.broadcast = true
                
                Log.d(TAG, "UDP socket创建成功")
                // Invoked before the receive loop, so sendUdpBroadcast is started while this
                // coroutine goes on to block in receive.
                onListenerStarted(true)
                
                // DatagramSocket.receive cuts any longer datagram to 1024 bytes, so an oversized
                // announcement fails to parse and is dropped by the catch in handleUdpMessage.
                val buffer = ByteArray(1024)
                
                while (isActive) {
                    try {
                        // A new packet per pass restores the full buffer length, while the byte
                        // array itself is reused across packets.
                        val packet = DatagramPacket(buffer, buffer.size)
                        udpSocket?.receive(packet)
                        
                        // Only the received length is decoded, so bytes left over from a longer
                        // earlier packet are never included.
                        val data = String(packet.data, 0, packet.length)
                        // A packet whose sender address has no string form is skipped without
                        // parsing.
                        val senderIp = packet.address.hostAddress ?: continue
                        
                        // 处理UDP消息
                        handleUdpMessage(data, senderIp)
                        
                    } catch (e: Exception) {
                        // After stopUdpDiscovery cancels the job and closes the socket, receive
                        // throws; isActive is then false, so the shutdown is not logged and the
                        // loop condition ends the loop.
                        if (isActive) {
                            Log.e(TAG, "UDP接收错误", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "启动UDP监听器失败", e)
                onListenerStarted(false)
            } finally {
                try {
                    // Closes only the socket this listener created, never one that a newer
                    // listener may have installed.
                    ownSocket?.close()
                } catch (e: Exception) {
                    Log.w(TAG, "关闭UDP socket时发生异常: ${e.message}")
                }
                // The shared field is cleared only if it still holds this listener's socket, so an
                // older listener finishing late cannot null out the socket of a newer one started
                // by rediscovery.
                if (udpSocket === ownSocket) udpSocket = null
            }
        }
    }
    
    // 发送UDP广播
    private fun sendUdpBroadcast() {
        // Sends a single round of announcements, one per local address segment; nothing repeats
        // it, so a peer that starts listening later learns of this device only when it broadcasts
        // itself and receives the reply from handleUdpMessage.
        udpBroadcastJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取所有内网IP地址
                getAllLocalIpAddresses()
                // Segments come from the first three octets of each local private address, giving
                // one broadcast target per distinct segment.
                val networkSegments = getLocalNetworkSegments()

                for (segment in networkSegments) {
                    try {
                        val broadcastAddress = "$segment.255"

                        // 创建临时socket用于广播
                        DatagramSocket().use { tempSocket ->
                            tempSocket.broadcast = true

                            // 发送广播消息
                            val deviceInfo = SyncDevice(
                                name = getDeviceName(),
                                ipAddress = getLocalIpAddress(),
                                port = syncPort
                            )

                            // The announcement carries this device's chosen private address and
                            // its TCP port, so a receiver connects using the payload rather than
                            // the packet's source address.
                            val message = Json.encodeToString(deviceInfo).toByteArray()
                            val packet = DatagramPacket(
                                message,
                                message.size,
                                InetAddress.getByName(broadcastAddress),
                                udpDiscoveryPort
                            )

                            // Each segment has its own try, so a send failure on one segment still
                            // lets the remaining segments get their broadcast.
                            tempSocket.send(packet)
                        }

                    } catch (e: Exception) {
                        Log.e(TAG, "发送广播失败: $segment", e)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "发送UDP广播失败", e)
            }
        }
    }
    
    // 处理UDP消息
    private suspend fun handleUdpMessage(data: String, senderIp: String) {
        try {
            Log.d(TAG, "收到UDP消息: $data 来自: $senderIp")

            // 检查是否是本地IP
            val localIps = getAllLocalIpAddresses()
            // This device's own broadcasts also reach its listener; packets whose source is one of
            // the local addresses are dropped so the device never lists itself.
            if (senderIp in localIps) {
                Log.d(TAG, "忽略来自本地IP的消息: $senderIp")
                return
            }

            // 解析设备信息
            val deviceInfo = Json.decodeFromString<SyncDevice>(data)
            Log.d(TAG, "解析到设备: ${deviceInfo.name} (${deviceInfo.ipAddress}:${deviceInfo.port})")

            // 去重处理
            val existingDevice = deviceMap[deviceInfo.ipAddress]
            // Deduplication is keyed by the ipAddress inside the payload, not by senderIp.
            // Returning here also skips the reply, which is what ends the exchange: A broadcasts,
            // B adds A and replies, A adds B and replies, and B finds A already known and stays
            // silent.
            if (existingDevice != null) {
                Log.d(TAG, "设备已存在: ${deviceInfo.name}")
                return
            }

            // 添加到设备缓存
            deviceMap[deviceInfo.ipAddress] = deviceInfo

            // 更新设备列表
            withContext(Dispatchers.Main) {
                // The list is updated on Main and checked again by address because
                // stopUdpDiscovery empties deviceMap without touching this list, so a known device
                // can be missing from the map while still listed.
                val currentDevices = _discoveredDevices.value.toMutableList()

                // 检查是否已经存在（基于IP地址）
                val existingIndex = currentDevices.indexOfFirst { it.ipAddress == deviceInfo.ipAddress }

                if (existingIndex == -1) {
                    // 新设备，添加到列表
                    currentDevices.add(deviceInfo)

                    // 按设备名称排序
                    if (currentDevices.size > 1) {
                        // Re-sorting after each insert with SyncDeviceNameComparator keeps the
                        // published list ordered by name.
                        currentDevices.sortWith(SyncDeviceNameComparator())
                    }

                    _discoveredDevices.value = currentDevices
                    Log.d(TAG, "添加新设备: ${deviceInfo.name}")
                }
            }

            Log.d(TAG, "设备列表更新完成，当前设备数量: ${_discoveredDevices.value.size}")

            // 回复设备信息（让发送者也能发现我们）
            sendUdpResponse(senderIp)

        } catch (e: Exception) {
            // Malformed or truncated JSON lands here, and the packet is ignored without a reply.
            Log.e(TAG, "处理UDP消息失败", e)
        }
    }
    
    // 发送UDP响应
    private fun sendUdpResponse(targetIp: String) {
        // The reply goes unicast to the packet's source address on the discovery port, where the
        // peer's listener is bound, using a short-lived socket so the listener socket keeps
        // receiving.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 创建临时socket用于发送响应
                DatagramSocket().use { tempSocket ->
                    tempSocket.broadcast = true
                    
                    // 发送自己的信息
                    val deviceInfo = SyncDevice(
                        name = getDeviceName(),
                        ipAddress = getLocalIpAddress(),
                        port = syncPort
                    )
                    
                    val message = Json.encodeToString(deviceInfo).toByteArray()
                    val responsePacket = DatagramPacket(
                        message,
                        message.size,
                        InetAddress.getByName(targetIp),
                        udpDiscoveryPort
                    )
                    
                    tempSocket.send(responsePacket)
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "发送UDP响应失败", e)
            }
        }
    }
    
    // 停止UDP发现
    fun stopUdpDiscovery() {
        Log.d(TAG, "停止UDP设备发现...")
        // Cancelling only marks the jobs; a thread blocked in receive is woken by the close below,
        // which makes receive throw.
        udpDiscoveryJob?.cancel()
        udpBroadcastJob?.cancel()
        
        try {
            udpSocket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "关闭UDP socket时发生异常: ${e.message}")
        }
        
        // Calling this when nothing runs only logs and resets empty state, and the discovery start
        // path does call it three times in a row. Clearing deviceMap means every peer heard after
        // a restart is treated as new and answered again.
        udpDiscoveryJob = null
        udpBroadcastJob = null
        udpSocket = null
        
        // 清理设备缓存
        deviceMap.clear()
        Log.d(TAG, "UDP设备发现已停止")
    }

    // 连接设备
    fun connectToDevice(device: SyncDevice, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Any earlier connection is closed first, the new one connects with a 10 second timeout,
        // and onSuccess or onError is called from the IO thread, not from Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 连接前先关闭原有socket
                if (clientSocket != null && !clientSocket!!.isClosed) {
                    clientSocket!!.close()
                    clientSocket = null
                }

                withContext(Dispatchers.Main) { ConnectingStatusUpdate(this@WiFiSyncService)(this) }

                clientSocket = Socket()
                // connect blocks for up to 10000 ms; a timeout or a refused connection throws into
                // the catch below.
                clientSocket!!.connect(InetSocketAddress(device.ipAddress, device.port), 10000)

                withContext(Dispatchers.Main) {
                    ConnectedStatusUpdate(this@WiFiSyncService)(this)
                    _syncStatus.value = SyncStatus.Connected
                    Log.d(TAG, "设备连接成功，状态更新为Connected")
                }

                onSuccess()
            } catch (e: Exception) {
                // On failure the socket is closed and cleared, so the next connect or sync opens a
                // fresh one.
                withContext(Dispatchers.Main) { DisconnectedStatusUpdate(this@WiFiSyncService)(this) }
                // 连接失败时关闭socket
                try {
                    clientSocket?.close()
                } catch (closeException: Exception) {
                    Log.w(TAG, "关闭客户端socket时发生异常: ${closeException.message}")
                }
                clientSocket = null
                onError("连接失败: ${e.message}")
            }
        }
    }

    // 同步商品到设备
    fun syncGoodsToDevice(
        device: SyncDevice,
        goods: List<Good>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Sender side of the goods protocol: connect if needed, read the images, write the request
        // line, read one SyncResponse, then stream the images in goods order. Both callbacks run
        // on the IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始同步到设备: ${device.name}")

                // 重置取消标志
                isSyncCancelled = false

                // 还没有连到该设备时先连接
                if (clientSocket?.takeIf { !it.isClosed }?.remoteSocketAddress != InetSocketAddress(device.ipAddress, device.port)) {
                    // Reached when the socket is null, closed, or connected to a different address
                    // or port than the target; it is replaced with a fresh connection using the
                    // same 10 second timeout.
                    withContext(Dispatchers.Main) { SyncGoodsConnecting(this@WiFiSyncService)() }
                    clientSocket?.close()
                    clientSocket = Socket()
                    clientSocket!!.connect(InetSocketAddress(device.ipAddress, device.port), 10000)
                    withContext(Dispatchers.Main) { SyncGoodsConnected(this@WiFiSyncService)() }
                }
                
                withContext(Dispatchers.Main) {
                    // Progress starts at 0 and the cancel flag for the UI is raised before any
                    // data leaves the device.
                    _syncStatus.value = SyncStatus.Syncing
                    _connectionStatus.value = ConnectionStatus.Transferring
                    _syncProgress.value = 0f
                    _syncMessage.value = "准备同步 ${goods.size} 个商品..."
                    _isSyncCancellable.value = true
                }

                val outputStream = clientSocket!!.getOutputStream()
                val inputStream = clientSocket!!.getInputStream()

                // 在发送前提前查询所有需要的标签信息（集合关系随setIds发送）
                val db = GlobalStore.db.value ?: throw Exception("数据库未初始化")
                // Goods without an id drop out of the tag lookup here and are sent with an empty
                // tag list.
                val goodIds = goods.mapNotNull { it.id }
                // All goods-with-tags rows are loaded, then filtered in memory down to the ids
                // being sent.
                val goodTagRelations = db.goodDao().getGoodWithTags().filter { it.good.id in goodIds }

                // 按商品ID分组标签信息
                val tagsByGoodId = goodTagRelations.associate { it.good.id to it.tags.map { tag -> tag.name } }

                // 并发读取本地图片文件，为所有商品准备图片数据
                val imageDataMap = mutableMapOf<String, String>() // imagePath -> base64Data

                withContext(Dispatchers.Main) {
                    _syncMessage.value = "正在读取图片文件..."
                }

                // One async read per good that has an image path; async resolves to the launching
                // coroutine's scope, so the reads run concurrently on the IO pool, and each read
                // catches its own errors and yields null instead of cancelling the sync.
                val imageJobs = goods.mapNotNull { good ->
                    if (!good.img.isNullOrEmpty()) {
                        async {
                            try {
                                val imageFile = File(good.img)
                                // A missing file is skipped; that good is then sent with img set
                                // to null, so the receiver does not wait for its image.
                                if (imageFile.exists()) {
                                    val imageBytes = imageFile.readBytes()
                                    // NO_WRAP keeps the base64 text free of line breaks, which the
                                    // newline-delimited IMAGE framing depends on.
                                    val base64Data = android.util.Base64.encodeToString(
                                        imageBytes,
                                        android.util.Base64.NO_WRAP
                                    )
                                    good.img to base64Data
                                } else {
                                    Log.w(TAG, "图片文件不存在: ${good.img}")
                                    null
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, "读取图片文件失败: ${good.img}", e)
                                null
                            }
                        }
                    } else null
                }

                // 等待所有图片读取完成
                val imageResults = imageJobs.awaitAll()
                // Entries are keyed by path, so two goods sharing one img path share one encoded
                // entry.
                imageResults.filterNotNull().forEach { (imagePath, base64Data) ->
                    imageDataMap[imagePath] = base64Data
                }

                withContext(Dispatchers.Main) {
                    _syncMessage.value = "图片读取完成，开始发送数据..."
                }

                // 所有商品放在一个请求里发送（一行JSON），图片在对方确认后发送
                val syncGoods = goods.map { good ->
                    val goodTags = tagsByGoodId[good.id] ?: emptyList()
                    val imagePath = good.img

                    // id falls back to 0 when the local id is null. img is kept only for paths
                    // present in imageDataMap, and the receiver relies on this: it waits for one
                    // IMAGE line per good whose img is set.
                    SyncGood(
                        id = good.id ?: 0,
                        name = good.name,
                        price = good.price,
                        stock = good.stock,
                        tags = goodTags,
                        setIds = good.setIds,
                        remark = good.remark,
                        uuid = good.uuid,
                        img = imagePath?.takeIf { it in imageDataMap } // 只标记能发送的图片
                    )
                }

                // The goods list is encoded to a JSON string and placed inside the request's data
                // field, so the payload is encoded twice and decoded twice on the receiving side.
                val request = SyncRequest(
                    type = SyncRequestType.GOODS_SYNC,
                    data = Json.encodeToString(syncGoods)
                )
                val requestJson = Json.encodeToString(request)
                // Last cancel check before anything is written; a cancel here ends in the outer
                // catch and nothing reaches the peer.
                if (isSyncCancelled) throw Exception("同步已中断")
                // The trailing newline marks the end of the request for readSyncRequest on the
                // peer; compact JSON escapes any newline inside strings, so this is the only raw
                // newline in the message.
                outputStream.write((requestJson + "\n").toByteArray())
                outputStream.flush()

                withContext(Dispatchers.Main) {
                    _syncProgress.value = 0.2f
                    _syncMessage.value = "商品数据已发送，等待对方确认..."
                }

                // 接收确认响应
                try {
                    // The peer answers with bare JSON and no terminator, so the response is taken
                    // from a single read of up to 4096 bytes. No read timeout is set on this
                    // socket, so the wait lasts as long as the peer's user takes to answer the
                    // confirmation.
                    val response = synchronized(inputStream) {
                        val buffer = ByteArray(4096)
                        val bytesRead = inputStream.read(buffer)
                        val responseJson = String(buffer, 0, bytesRead)
                        Json.decodeFromString<SyncResponse>(responseJson)
                    }

                    // Image lines are sent only after a success response, which the receiver
                    // writes only after its database transaction has committed.
                    if (response.success) {
                        // 发送图片数据
                        var completedGoods = 0
                        for (good in goods) {
                            // A cancel throws into the catch below; the finally block then closes
                            // the socket.
                            if (isSyncCancelled) throw Exception("同步已中断")
                            val imagePath = good.img
                            val imageBase64 = if (!imagePath.isNullOrEmpty()) {
                                imageDataMap[imagePath]
                            } else null
                            // Goods without a sent image still advance the counter without writing
                            // anything, so progress follows the number of goods rather than the
                            // number of images.
                            if (imageBase64 != null && imagePath != null) {
                                val imageData = SyncImageData(
                                    path = imagePath,
                                    data = imageBase64
                                )
                                // Each image travels as the IMAGE: prefix followed by one line of
                                // JSON; the receiver splits lines on the newline.
                                val imageEnvelope = "IMAGE:${Json.encodeToString(imageData)}\n"
                                outputStream.write(imageEnvelope.toByteArray())
                                outputStream.flush()
                            }
                            completedGoods++

                            withContext(Dispatchers.Main) {
                                // With 4 goods, progress after the second is 0.2 + 2/4 * 0.75 =
                                // 0.575, and after the last it is 0.95 before the jump to 1.0.
                                _syncProgress.value = 0.2f + completedGoods.toFloat() / goods.size * 0.75f
                                _syncMessage.value = "正在发送图片数据 ($completedGoods/${goods.size})..."
                            }
                        }

                        val totalDataSize = calculateTotalDataSize(goods)
                        withContext(Dispatchers.Main) {
                            _syncProgress.value = 1.0f
                            _syncMessage.value = "同步完成！总共发送 ${goods.size} 个商品"
                        }
                        // onSyncCompleted runs before onSuccess, both on the IO thread.
                        onSyncCompleted?.invoke()
                        onSuccess()
                        // The finally block closes the socket again; closing an already closed
                        // Socket has no effect.
                        clientSocket?.close()
                    } else {
                        withContext(Dispatchers.Main) {
                            _syncProgress.value = 0f
                            _syncMessage.value = "同步失败: ${response.message}"
                        }
                        // A rejection or failure response resets progress to 0 and passes the
                        // peer's message to onError.
                        onError("同步失败: ${response.message}")
                    }
                } catch (e: Exception) {
                    // Catches a failed read or parse of the response, and also a cancel thrown
                    // inside the image loop.
                    withContext(Dispatchers.Main) {
                        _syncProgress.value = 0f
                        _syncMessage.value = "接收确认失败"
                    }
                    onError("接收响应失败: ${e.message}")
                }
            } catch (e: Exception) {
                // Covers connect failures, a missing database and a cancel before the request was
                // written.
                Log.e(TAG, "同步商品数据失败", e)
                withContext(Dispatchers.Main) {
                    _syncProgress.value = 0f
                    _syncMessage.value = "同步失败: ${e.message}"
                }
                onError("同步失败: ${e.message}")
            } finally {
                // 无论成功失败，同步结束后断开连接
                clientSocket?.close()
                // Runs on every path: the cancel flag is lowered and SyncGoodsRunning and
                // SyncGoodsDisconnected, both constructed with this instance, are invoked on Main.
                withContext(Dispatchers.Main) {
                    _isSyncCancellable.value = false
                    SyncGoodsRunning(this@WiFiSyncService)()
                    SyncGoodsDisconnected(this@WiFiSyncService)()
                }
            }
        }
    }

    // 处理商品同步请求
    internal suspend fun handleGoodsSync(
        request: SyncRequest,
        outputStream: java.io.OutputStream,
        client: Socket
    ) {
        // Receiver entry for a GOODS_SYNC request: decode the goods, ask the user, then either
        // hand off to performGoodsSync or answer with a failure. The stream and socket belong to
        // the accepted connection, and each path here either closes it or passes it on.
        try {
            // An undecodable data string throws here and is answered with a failure response by
            // the catch below.
            val syncGoods = Json.decodeFromString<List<SyncGood>>(request.data)

            // UI层同步确认
            val confirmed = suspendCancellableCoroutine<Boolean> { continuation ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The prompt is posted from Main and the coroutine stays suspended until one
                    // of the resumers built from the continuation resumes it; the Boolean it
                    // delivers decides whether to import. No timeout applies, so the connection
                    // stays open while the prompt is shown.
                    _syncConfirmation.value = SyncConfirmation(
                        goodsCount = syncGoods.size,
                        sourceDevice = "WiFi设备",
                        onConfirm = ConfirmationAcceptResumer(continuation),
                        onReject = ConfirmationRejectResumer(continuation)
                    )
                }
            }
            // Cleared on whatever thread resumed the continuation; MutableStateFlow accepts writes
            // from any thread.
            _syncConfirmation.value = null

            if (confirmed) {
                // performGoodsSync launches its own coroutine and returns at once, so this method
                // finishes while the import still runs, and closing client becomes that
                // coroutine's job.
                performGoodsSync(syncGoods, outputStream, client)
            } else {
                try {
                    val response = SyncResponse(
                        success = false,
                        message = "用户拒绝同步"
                    )
                    val responseJson = Json.encodeToString(response)
                    // Written without a trailing newline; the sender takes the response from a
                    // single read and does not look for a terminator.
                    outputStream.write(responseJson.toByteArray())
                    outputStream.flush()
                    client.close()
                } catch (e: Exception) {
                    Log.e(TAG, "发送拒绝响应失败", e)
                    client.close()
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "处理商品同步请求失败", e)
            try {
                val response = SyncResponse(
                    success = false,
                    message = "处理失败: ${e.message}"
                )
                val responseJson = Json.encodeToString(response)
                outputStream.write(responseJson.toByteArray())
                outputStream.flush()
                client.close()
            } catch (sendException: Exception) {
                Log.e(TAG, "发送错误响应失败", sendException)
                client.close()
            }
        }
    }

    // 执行商品同步
    private fun performGoodsSync(
        syncGoods: List<SyncGood>,
        outputStream: java.io.OutputStream,
        client: Socket
    ) {
        // Receiver side after confirmation: save the goods in a transaction, send the success
        // response, then read the images one by one in the sender's order and point each saved
        // good at its new file.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 重置取消标志
                isSyncCancelled = false
                
                // 初始化进度
                _syncProgress.value = 0f
                _syncMessage.value = "开始接收同步数据..."
                _isSyncCancellable.value = true

                // Without a database the sync fails before anything is saved, and the peer
                // receives a failure response from the outer catch.
                val db = GlobalStore.db.value ?: throw Exception("数据库未初始化")

                // 成功保存的商品数量
                val syncedCount = AtomicInteger()

                // Failures inside the transaction are logged and rethrown to the outer catch,
                // which sends the failure response; once the transaction has committed, later
                // errors only close the connection.
                try {
                    // 在事务中保存商品数据
                    db.withTransaction {
                        // 更新进度为数据库操作
                        _syncProgress.value = 0.1f
                        _syncMessage.value = "保存商品数据到数据库..."

                        // 新商品（按UUID）连同标签和集合关系写入当前分组
                        performGoodsSync(syncGoods, syncedCount, db)
                    }

                    // The success response is sent only after the transaction commits, and the
                    // sender starts streaming images only once it reads this response.
                    try {
                        // 发送成功响应
                        val response = SyncResponse(
                            success = true,
                            message = "同步成功"
                        )
                        val responseJson = Json.encodeToString(response)
                        outputStream.write(responseJson.toByteArray())
                        outputStream.flush()

                        Log.d(TAG, "成功响应发送完成，等待图片数据")

                        delay(500)

                        // 更新进度为图片接收阶段
                        _syncMessage.value = "接收图片数据..."
                        _syncProgress.value = 0.5f

                        // Starts from an empty buffer so bytes from an earlier sync on another
                        // connection cannot be taken for this connection's images.
                        imageReceiveBuffer.clear()

                        // 记录需要接收图片的商品数量
                        val imageCount = syncGoods.count { !it.img.isNullOrEmpty() }
                        // imageCount counts goods whose img is set, and the sender sets img only
                        // for images it will actually send, so the loop below expects exactly that
                        // many IMAGE lines.
                        Log.d(TAG, "开始等待接收图片数据，共 $imageCount 个图片")

                        // Images are matched by position: each good with an img takes the next
                        // IMAGE line, whatever path that line carries, so syncGoods must be in the
                        // same order the sender writes its images.
                        syncGoods.forEachIndexed { index, syncGood ->
                            val originalImageRelativePath = syncGood.img
                            if (!originalImageRelativePath.isNullOrEmpty()) {
                                // 更新图片接收进度
                                val imageProgress = 0.5f + (syncGoods.take(index).count { !it.img.isNullOrEmpty() }.toFloat() / imageCount) * 0.4f // 50%-90%给图片接收
                                // With 5 images, the third one starts at 0.5 + 2/5 * 0.4 = 0.66;
                                // imageCount is at least 1 inside this branch because the current
                                // good counts.
                                _syncProgress.value = imageProgress
                                _syncMessage.value = "接收图片: ${syncGood.name}"
                                
                                // 检查是否被取消（在等待图片数据块时）
                                if (isSyncCancelled) {
                                    // A cancel throws into the catch below, which only closes the
                                    // client; goods already saved stay committed.
                                    throw Exception("同步已中断")
                                }
                                
                                Log.d(TAG, "等待接收图片: ${syncGood.name} -> $originalImageRelativePath")
                                try {
                                    // A timeout, closed stream or parse failure returns null, and
                                    // the good's stored image field is left unchanged.
                                    val actualImagePath =
                                        waitForImageData(client, originalImageRelativePath)
                                    if (!actualImagePath.isNullOrEmpty()) {
                                        // 仅更新图片路径，不覆盖名称和价格
                                        // 根据商品UUID查询商品
                                        val matchedGood = if (syncGood.uuid != null) db.goodDao().findGoodByUUID(syncGood.uuid) else null
                                        // Goods are looked up by uuid; one without a uuid, or not
                                        // found, keeps its row as it is, but its IMAGE line has
                                        // already been read, which keeps the later images aligned.
                                        if (matchedGood != null) {
                                            // The row is rebuilt from matchedGood with only img
                                            // replaced; id!! throws if the loaded row has no id,
                                            // which lands in the catch below and skips only this
                                            // image.
                                            db.goodDao().updateGood(
                                                GoodWithoutSetIds(
                                                    id = matchedGood.id!!,
                                                    groupId = matchedGood.groupId,
                                                    name = matchedGood.name,
                                                    price = matchedGood.price,
                                                    remark = matchedGood.remark,
                                                    stock = matchedGood.stock,
                                                    img = actualImagePath,
                                                    uuid = matchedGood.uuid
                                                )
                                            )
                                            Log.d(TAG, "更新商品图片路径: ${syncGood.name} -> $actualImagePath")
                                        }
                                    }
                                } catch (e: Exception) {
                                    // An error for one image is logged and the loop moves on to
                                    // the next good.
                                    Log.e(TAG, "接收图片数据失败: ${syncGood.img}", e)
                                }
                            }
                        }

                        // 所有图片接收完成，更新最终状态
                        _syncMessage.value = "同步完成"
                        // The finally block resets progress and message afterwards, so these final
                        // values hold only until this coroutine ends.
                        _syncProgress.value = 1f
                        
                        // 重置同步状态
                        _isSyncCancellable.value = false
                        
                        // 关闭客户端连接
                        client.close()
                    } catch (e: Exception) {
                        // Reached when writing the success response fails or a cancel is thrown
                        // while receiving images; either way the connection is closed, and the
                        // completion step below still runs.
                        Log.e(TAG, "发送成功响应失败", e)
                        client.close()
                    }

                    withContext(Dispatchers.Main) {
                        // PerformGoodsSyncCompletion receives the same counter that was handed to
                        // the transaction step.
                        PerformGoodsSyncCompletion(this@WiFiSyncService, syncedCount)()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "数据库操作失败", e)
                    throw e
                }

            } catch (e: Exception) {
                // Failure before or inside the transaction: the peer is told the reason and the
                // connection is closed.
                Log.e(TAG, "同步商品数据失败", e)
                _syncProgress.value = 0f
                _syncMessage.value = ""
                _isSyncCancellable.value = false
                
                    try {
                        val response = SyncResponse(
                            success = false,
                            message = "同步失败: ${e.message}"
                        )
                        val responseJson = Json.encodeToString(response)
                        outputStream.write(responseJson.toByteArray())
                        outputStream.flush()
                        client.close()
                    } catch (sendException: Exception) {
                        Log.e(TAG, "发送错误响应失败", sendException)
                        client.close()
                    }
            } finally {
                // 重置所有状态
                _syncProgress.value = 0f
                // Runs on every exit, including success.
                _syncMessage.value = ""
                _isSyncCancellable.value = false
            }
        }
    }

    // 处理发现请求
    internal fun handleDiscoverRequest(outputStream: java.io.OutputStream) {
        // The reply is bare JSON with no newline, with the device info encoded inside
        // SyncResponse.data; on any error a failure response is written instead.
        try {
            // 构造设备名称：{设备名}-{分组名}
            val baseDeviceName = getDeviceName()
            val groupName = GlobalStore.groupName.value
            // A device named M N in group A reports M N-A; with an empty group name the plain
            // device name is used.
            val deviceName = if (groupName.isNotEmpty()) "$baseDeviceName-$groupName" else baseDeviceName
            
            val deviceInfo = SyncDevice(
                name = deviceName,
                ipAddress = getLocalIpAddress(),
                port = syncPort
            )

            val response = SyncResponse(
                success = true,
                message = "发现成功",
                data = Json.encodeToString(deviceInfo)
            )

            val responseJson = Json.encodeToString(response)
            outputStream.write(responseJson.toByteArray())
            outputStream.flush()

        } catch (e: Exception) {
            Log.e(TAG, "处理发现请求失败", e)
            try {
                val response = SyncResponse(
                    success = false,
                    message = "发现失败: ${e.message}"
                )
                val responseJson = Json.encodeToString(response)
                outputStream.write(responseJson.toByteArray())
                outputStream.flush()
            } catch (sendException: Exception) {
                Log.e(TAG, "发送错误响应失败", sendException)
            }
        }
    }

    // 获取设备名称（带缓存）
    private fun getDeviceName(): String {
        // Computed once and kept in cachedDeviceName; a failure returns Unknown Device without
        // caching, so the next call tries again.
        return cachedDeviceName ?: run {
            try {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // Manufacturer and model are joined by one space when both are present; with an
                // empty manufacturer only the model is used, and an empty model gives the generic
                // name whatever the manufacturer is.
                val deviceName = if (manufacturer.isNotEmpty() && model.isNotEmpty()) {
                    "$manufacturer $model"
                } else {
                    model.ifEmpty { "Android Device" }
                }
                cachedDeviceName = deviceName
                deviceName
            } catch (e: Exception) {
                Log.e(TAG, "获取设备名称失败", e)
                "Unknown Device"
            }
        }
    }

    // 获取本地IP地址
    private fun getLocalIpAddress(): String {
        return try {
            val allIps = getAllLocalIpAddresses()
            // 过滤掉回环地址，选择最佳IP
            val validIps = allIps.filter { it != "127.0.0.1" }
            if (validIps.isNotEmpty()) {
                validIps.first() // 返回第一个有效的内网IP
            } else {
                allIps.first() // 如果没有有效IP，返回第一个（可能是回环地址）
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取本地IP地址失败", e)
            "127.0.0.1"
        }
    }

    // 获取所有内网IP地址
    private fun getAllLocalIpAddresses(): List<String> {
        // Collects unique private IPv4 addresses of interfaces that are up and not loopback; IPv6
        // addresses are ignored.
        val ipList = mutableListOf<String>()
        
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                
                // 跳过回环接口和虚拟接口
                if (networkInterface.isLoopback || !networkInterface.isUp) continue
                // Interfaces whose display name contains vmnet, docker or veth, in any letter
                // case, are skipped.
                if (networkInterface.displayName.contains("vmnet", ignoreCase = true) ||
                    networkInterface.displayName.contains("docker", ignoreCase = true) ||
                    networkInterface.displayName.contains("veth", ignoreCase = true)) continue
                
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        val ip = address.hostAddress
                        // 过滤重复IP和非内网IP
                        if (ip != null && !ipList.contains(ip) && isPrivateIpAddress(ip)) {
                            // isPrivateIpAddress also accepts 127.x addresses, but loopback
                            // addresses were already excluded above.
                            ipList.add(ip)
                            Log.d(TAG, "发现内网IP地址: $ip (接口: ${networkInterface.displayName})")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取所有本地IP地址失败", e)
        }
        
        // 如果没有找到任何内网IP，返回127.0.0.1作为回环地址
        if (ipList.isEmpty()) {
            ipList.add("127.0.0.1")
            Log.w(TAG, "未找到内网IP地址，使用回环地址")
        }
        
        Log.d(TAG, "所有内网IP地址: $ipList")
        return ipList
    }

    // 判断是否为内网IP地址
    private fun isPrivateIpAddress(ip: String): Boolean {
        try {
            val parts = ip.split(".")
            // Anything other than four dot-separated parts is rejected; a non-numeric part makes
            // toInt throw, and the catch returns false.
            if (parts.size != 4) return false
            
            val firstOctet = parts[0].toInt()
            val secondOctet = parts[1].toInt()
            
            return when {
                // 10.0.0.0/8
                firstOctet == 10 -> true
                // 172.16.0.0/12
                firstOctet == 172 && secondOctet in 16..31 -> true
                // 192.168.0.0/16
                firstOctet == 192 && secondOctet == 168 -> true
                // 回环地址
                firstOctet == 127 -> true
                else -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "判断IP地址类型失败: $ip", e)
            return false
        }
    }

    // 获取本地网络网段
    private fun getLocalNetworkSegments(): List<String> {
        val segments = mutableListOf<String>()
        
        val allIps = getAllLocalIpAddresses()
        
        for (ip in allIps) {
            val parts = ip.split(".")
            if (parts.size == 4) {
                val segment = "${parts[0]}.${parts[1]}.${parts[2]}"
                if (!segments.contains(segment)) {
                    segments.add(segment)
                }
            }
        }
        
        return segments
    }

    // 读取同步请求（一行JSON，发送方随后等待响应）
    internal fun readSyncRequest(inputStream: java.io.InputStream): SyncRequest {
        val buffer = ByteArray(4096)
        val requestBytes = ByteArrayOutputStream()
        // Reads until a chunk ends with a newline. This works because the sender writes the
        // request and then waits for the reply, so the newline is the last byte in flight; a
        // 10000-byte request may arrive as reads of 4096, 4096 and 1808 bytes, the last ending in
        // the newline.
        do {
            val bytesRead = inputStream.read(buffer)
            // A stream closed before the newline throws EOFException instead of returning a
            // partial request.
            if (bytesRead < 0) throw EOFException("连接已关闭")
            requestBytes.write(buffer, 0, bytesRead)
        } while (buffer[bytesRead - 1] != '\n'.code.toByte())
        // Bytes are joined before UTF-8 decoding, so a multi-byte character split across two reads
        // still decodes correctly; the trailing newline is whitespace to the JSON parser.
        val requestJson = requestBytes.toString("UTF-8")
        return Json.decodeFromString<SyncRequest>(requestJson)
    }

    // 读取同步响应
    private fun readSyncResponse(inputStream: java.io.InputStream): SyncResponse {
        val buffer = ByteArray(4096)
        val bytesRead = inputStream.read(buffer)
        val responseJson = String(buffer, 0, bytesRead)
        return Json.decodeFromString<SyncResponse>(responseJson)
    }

    // 带进度更新的图片同步方法
    private fun syncImageFileWithProgress(
        imagePath: String,
        outputStream: java.io.OutputStream,
        @Suppress("UNUSED_PARAMETER") client: Socket,
        @Suppress("UNUSED_PARAMETER") currentTransmitted: Long,
        @Suppress("UNUSED_PARAMETER") totalSize: Long
    ): Long {
        return try {
            Log.d(TAG, "开始同步图片文件: $imagePath")

            val imageFile = File(imagePath)
            if (imageFile.exists()) {
                val imageBytes = imageFile.readBytes()
                Log.d(TAG, "图片文件大小: ${imageBytes.size} bytes")

                val base64Data = android.util.Base64.encodeToString(
                    imageBytes,
                    android.util.Base64.NO_WRAP
                )

                val imageData = SyncImageData(
                    path = imagePath,
                    data = base64Data
                )

                val jsonData = Json.encodeToString(imageData)
                Log.d(TAG, "图片JSON数据长度: ${jsonData.length}")
                val fullMessage = "IMAGE:" + jsonData + "\n"
                Log.d(TAG, "完整消息长度: ${fullMessage.length}")

                // 分块发送数据
                val messageBytes = fullMessage.toByteArray()
                Log.d(TAG, "开始分块发送，总大小: ${messageBytes.size} bytes")

                var offset = 0
                var bytesSincePause = 0
                while (offset < messageBytes.size) {
                    val chunkSize = minOf(32768, messageBytes.size - offset)
                    outputStream.write(messageBytes, offset, chunkSize)
                    offset += chunkSize
                    bytesSincePause += chunkSize

                    // 每发送约512KB短暂休眠
                    if (bytesSincePause >= 524288 && offset < messageBytes.size) {
                        Thread.sleep(5) // 5ms延迟
                        bytesSincePause = 0
                    }
                }

                outputStream.flush()
                Log.d(TAG, "图片同步成功: $imagePath")
                messageBytes.size.toLong()
            } else {
                Log.w(TAG, "图片文件不存在: $imagePath")
                0L
            }
        } catch (e: Exception) {
            Log.e(TAG, "图片同步失败: $imagePath", e)
            0L
        }
    }

    // 同步图片文件
    private fun syncImageFile(imagePath: String, outputStream: java.io.OutputStream, @Suppress("UNUSED_PARAMETER") client: Socket) {
        try {
            val imageFile = File(imagePath)
            if (imageFile.exists()) {
                val imageBytes = imageFile.readBytes()
                val base64Data = android.util.Base64.encodeToString(
                    imageBytes,
                    android.util.Base64.NO_WRAP
                )

                val imageData = SyncImageData(
                    path = imagePath,
                    data = base64Data
                )

                val message = "IMAGE:" + Json.encodeToString(imageData) + "\n"
                outputStream.write(message.toByteArray())
                outputStream.flush()

                Log.d(TAG, "图片同步成功: $imagePath")
            }
        } catch (e: Exception) {
            Log.e(TAG, "图片同步失败: $imagePath", e)
        }
    }

    // 等待图片数据方法
    private fun waitForImageData(client: Socket, originalPath: String): String? {
        return try {
            Log.d(TAG, "waitForImageData开始，等待图片: $originalPath")
            Log.d(TAG, "客户端连接状态: ${!client.isClosed}")
            
            // Reads from the client stream directly; bytes read past the end of one image line
            // stay in imageReceiveBuffer for the next call.
            val inputStream = client.getInputStream()
            val buffer = ByteArray(1024 * 64) // 64KB缓冲区
            var bytesRead: Int

            // 先检查是否已有缓冲数据
            Log.d(TAG, "当前缓冲区内容长度: ${imageReceiveBuffer.length}, 内容: ${imageReceiveBuffer.toString().take(200)}...")
            
            // 循环接收图片数据，空闲超时后放弃
            val maxIdleTimeMs = 10000L
            // With a 10 second socket timeout, a read that gets nothing throws
            // SocketTimeoutException, which the outer catch turns into null, so one missing image
            // ends the wait after about 10 seconds.
            client.soTimeout = maxIdleTimeMs.toInt() // 阻塞读取也在空闲超时后结束（抛出SocketTimeoutException）
            var loopCount = 0
            var lastDataTime = System.currentTimeMillis()
            Log.d(TAG, "开始循环读取数据，最大空闲时间: ${maxIdleTimeMs}ms")
            
            while (true) {
                // 检查空闲超时
                val currentTime = System.currentTimeMillis()
                // This check ends the loop only when the buffer is empty; while partial data is
                // buffered, the read timeout above is what bounds the wait.
                if (currentTime - lastDataTime > maxIdleTimeMs && imageReceiveBuffer.isEmpty()) {
                    Log.w(TAG, "超时：${maxIdleTimeMs}ms内没有接收到任何数据")
                    break
                }
                
                // 缓冲区中已有完整的一行时先处理它，不再等待新数据
                bytesRead = if (imageReceiveBuffer.contains('\n')) 0 else inputStream.read(buffer)
                // bytesRead is 0 when the buffer already held a complete line, so nothing new is
                // appended and the buffered line is parsed; read itself never returns 0 here
                // because the byte array is not empty.
                if (bytesRead > 0 || imageReceiveBuffer.contains('\n')) {
                    val receivedData = String(buffer, 0, bytesRead)
                    Log.d(TAG, "接收到数据长度: ${receivedData.length}, 前100字符: ${receivedData.take(100)}...")
                    imageReceiveBuffer.append(receivedData)
                    val currentData = imageReceiveBuffer.toString()
                    
                    // 检测图片数据标记
                    Log.d(TAG, "累积数据长度: ${currentData.length}, 前200字符: ${currentData.take(200)}...")
                    // Text before the first IMAGE: marker is skipped when parsing.
                    if (currentData.contains("IMAGE:")) {
                        Log.d(TAG, "找到图片数据标记")
                        val imageStart = currentData.indexOf("IMAGE:")
                        Log.d(TAG, "IMAGE:标记位置: $imageStart")
                        // 6 is the length of the IMAGE: prefix.
                        val imageJson = currentData.substring(imageStart + 6)
                        Log.d(TAG, "图片数据开始，长度: ${imageJson.length}")
                        
                        // 检测JSON结束标记（换行符）
                        if (imageJson.contains('\n')) {
                            Log.d(TAG, "找到换行符，JSON数据完整")
                            val newlinePos = imageJson.indexOf('\n')
                            // trim removes surrounding whitespace such as a carriage return before
                            // the newline.
                            val completeJsonData = imageJson.substring(0, newlinePos).trim()
                            Log.d(TAG, "完整JSON数据长度: ${completeJsonData.length}")
                            Log.d(TAG, "JSON数据前200字符: ${completeJsonData.take(200)}...")
                            
                            try {
                                val imageData = Json.decodeFromString<SyncImageData>(completeJsonData)
                                Log.d(TAG, "JSON解析成功，图片路径: ${imageData.path}")

                                // 接收并保存图片
                                val imageBytes = android.util.Base64.decode(
                                    imageData.data,
                                    android.util.Base64.NO_WRAP
                                )
                                Log.d(TAG, "解码后图片数据大小: ${imageBytes.size} bytes")
                                
                                // Each image gets a new file named from the current time in
                                // milliseconds inside the app's private files directory; the
                                // sender's path and extension are not reused.
                                val fileName = "good_${System.currentTimeMillis()}.jpg"
                                val imageFile = File(context.filesDir, fileName)
                                imageFile.writeBytes(imageBytes)

                                val newPath = imageFile.absolutePath
                                val fileSize = imageFile.length()
                                Log.d(TAG, "图片接收成功: $newPath, 文件大小: $fileSize bytes")
                                
                                // 立即保留未处理的数据（从换行符之后开始）
                                val remainingData = imageJson.substring(newlinePos + 1)
                                // Only the text after this line's newline is kept, so the next
                                // call begins with the next image line that has already arrived.
                                imageReceiveBuffer.clear()
                                if (remainingData.isNotEmpty()) {
                                    imageReceiveBuffer.append(remainingData)
                                    Log.d(TAG, "保留剩余数据长度: ${remainingData.length}, 前100字符: ${remainingData.take(100)}...")
                                } else {
                                    Log.d(TAG, "没有剩余数据需要保留")
                                }

                                // performGoodsSync writes this absolute path into the matching
                                // good.
                                return imageFile.absolutePath
                            } catch (e: Exception) {
                                Log.e(TAG, "解析图片数据失败", e)
                                Log.e(TAG, "JSON数据: ${completeJsonData.take(500)}...")
                                return null
                            }
                        } else {
                            Log.d(TAG, "JSON数据不完整，继续等待更多数据...")
                        }
                    } else {
                        Log.d(TAG, "数据中不包含IMAGE:标记，继续等待...")
                    }
                    // The idle time resets only when data arrived or a buffered line was handled.
                    lastDataTime = currentTime
                } else if (bytesRead == -1) {
                    // read returns -1 once the sender closes its side, which ends the wait with
                    // null.
                    Log.w(TAG, "连接已关闭，停止等待图片数据")
                    break
                } else {
                    Log.d(TAG, "没有读取到数据，继续等待...")
                }
                // Each pass ends with a 10 ms pause, which limits how fast the loop spins.
                loopCount++
                // 短暂延迟，减少CPU占用
                Thread.sleep(10)
                
                // 每100次循环输出一次日志，减少日志频率
                if (loopCount % 100 == 0) {
                    Log.d(TAG, "已循环 $loopCount 次，当前缓冲区长度: ${imageReceiveBuffer.length}")
                }
            }

            // Reached after a closed stream or when the idle check fires with an empty buffer.
            Log.w(TAG, "未找到图片数据或超时")
            null
        } catch (e: Exception) {
            Log.e(TAG, "等待图片数据失败", e)
            null
        }
    }

    // 计算总数据大小
    private fun calculateTotalDataSize(goods: List<Good>): Long {
        // 计算JSON数据大小
        val syncGoods = goods.map { good ->
            SyncGood(
                id = good.id ?: 0,
                name = good.name,
                price = good.price,
                stock = good.stock,
                setIds = good.setIds,
                remark = good.remark,
                uuid = good.uuid,
                img = good.img
            )
        }

        // The estimate covers the goods JSON, built without tags, plus the raw length of each
        // existing image file.
        val jsonData = Json.encodeToString<List<SyncGood>>(syncGoods)
        var totalSize = jsonData.toByteArray().size.toLong()

        // 计算图片文件大小
        goods.forEach { good ->
            val imagePath = good.img
            if (!imagePath.isNullOrEmpty()) {
                try {
                    val imageFile = File(imagePath)
                    if (imageFile.exists()) {
                        // This is the file's raw size; the base64 sent over the wire is about 4/3
                        // of it.
                        totalSize += imageFile.length()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "计算图片大小失败: ${good.img}", e)
                }
            }
        }

        Log.d(TAG, "总数据大小: $totalSize bytes")
        return totalSize
    }

    // 接收图片文件数据
    private fun receiveImageFileFromData(imageData: SyncImageData) {
        try {
            val imageBytes = android.util.Base64.decode(
                imageData.data,
                android.util.Base64.NO_WRAP
            )

            val fileName = "good_${System.currentTimeMillis()}.jpg"
            val imageFile = File(context.filesDir, fileName)
            imageFile.writeBytes(imageBytes)

            Log.d(TAG, "图片接收成功: ${imageFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "图片接收失败", e)
        }
    }

    // 接收图片文件
    private fun receiveImageFile(@Suppress("UNUSED_PARAMETER") originalPath: String, @Suppress("UNUSED_PARAMETER") outputStream: java.io.OutputStream, client: Socket): String? {
        return try {
            val inputStream = client.getInputStream()
            val buffer = ByteArray(1024)
            var bytesRead: Int

            while (inputStream.available() > 0) {
                bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    val data = String(buffer, 0, bytesRead)
                    if (data.startsWith("IMAGE:")) {
                        val imageJson = data.substring(6)
                        val imageData = Json.decodeFromString<SyncImageData>(imageJson)

                        // 接收并保存图片
                        val imageBytes = android.util.Base64.decode(
                            imageData.data,
                            android.util.Base64.NO_WRAP
                        )

                        val fileName = "good_${System.currentTimeMillis()}.jpg"
                        val imageFile = File(context.filesDir, fileName)
                        imageFile.writeBytes(imageBytes)

                        Log.d(TAG, "图片接收成功: ${imageFile.absolutePath}")
                        return imageFile.absolutePath
                    }
                }
            }

            Log.w(TAG, "未找到图片数据")
            null
        } catch (e: Exception) {
            Log.e(TAG, "图片接收失败", e)
            null
        }
    }

    // 停止同步服务
    fun stopSyncService() {
        // Order: show stopping, end UDP discovery, close the server socket so the accept loop
        // ends, close the outgoing socket, then report idle. Connections already accepted keep
        // their own sockets and are not closed here.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.Main) {
                    StopSyncStopping(this@WiFiSyncService)()
                    Log.d(TAG, "停止同步服务，状态更新为Stopping")
                }

                // 停止UDP监听
                stopUdpDiscovery()

                // 关闭服务器socket
                try {
                    serverSocket?.close()
                } catch (e: Exception) {
                    Log.w(TAG, "关闭服务器socket时发生异常: ${e.message}")
                }

                // 关闭客户端socket
                try {
                    clientSocket?.close()
                } catch (e: Exception) {
                    Log.w(TAG, "关闭客户端socket时发生异常: ${e.message}")
                }

                withContext(Dispatchers.Main) {
                    StopSyncIdle(this@WiFiSyncService)()
                    Log.d(TAG, "WiFi同步服务已停止")
                }

            } catch (e: Exception) {
                Log.e(TAG, "停止WiFi同步服务失败", e)
            }
        }
    }

    // 设置同步完成回调
    fun setOnSyncCompleted(callback: () -> Unit) {
        // syncGoodsToDevice invokes this callback after all images are written and before
        // onSuccess; a later call replaces any earlier callback.
        onSyncCompleted = callback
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
