/*
 * Wraps a lazily created WiFiSyncService and republishes its state to the UI as read-only
 * StateFlows. initWiFiSyncService must run first: it builds the service once and starts one
 * viewModelScope coroutine per service flow, each copying emitted values into a matching local
 * MutableStateFlow. The other methods forward to the service through safe calls, so before init
 * they only change local state. syncMessage and syncProgress are written both by those mirror
 * coroutines and by this class, so whichever writes last wins. The manual IP and port live only
 * here, and onCleared stops the service.
 */
package com.example.comiexhibitionhelper.data.model

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.comiexhibitionhelper.service.ConnectionStatus
import com.example.comiexhibitionhelper.service.SyncConfirmation
import com.example.comiexhibitionhelper.service.SyncDevice
import com.example.comiexhibitionhelper.service.SyncStatus
import com.example.comiexhibitionhelper.service.WiFiSyncService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WiFiSyncVM : ViewModel() {
    
    /**
     * Stays null until initWiFiSyncService runs; every forwarding method uses a safe call, so
     * calls made before then are skipped without error.
     */
    private var wifiSyncService: WiFiSyncService? = null
    
    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()
    
    private val _discoveredDevices = MutableStateFlow<List<SyncDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<SyncDevice>> = _discoveredDevices.asStateFlow()
    
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.Disconnected)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()
    
    private val _syncProgress = MutableStateFlow(0f)
    val syncProgress: StateFlow<Float> = _syncProgress.asStateFlow()
    
    private val _syncMessage = MutableStateFlow("")
    val syncMessage: StateFlow<String> = _syncMessage.asStateFlow()
    
    private val _isSyncCancellable = MutableStateFlow(false)
    val isSyncCancellable: StateFlow<Boolean> = _isSyncCancellable.asStateFlow()
    
    private val _manualIpAddress = MutableStateFlow("")
    val manualIpAddress: StateFlow<String> = _manualIpAddress.asStateFlow()
    
    /**
     * Starts at the service's default sync port; updateManualPort stores any Int without range
     * checks.
     */
    private val _manualPort = MutableStateFlow(WiFiSyncService.SYNC_PORT)
    val manualPort: StateFlow<Int> = _manualPort.asStateFlow()
    
    private val _syncConfirmation = MutableStateFlow<SyncConfirmation?>(null)
    val syncConfirmation: StateFlow<SyncConfirmation?> = _syncConfirmation.asStateFlow()
    
    private val _syncSuccessMessage = MutableStateFlow("")
    val syncSuccessMessage: StateFlow<String> = _syncSuccessMessage.asStateFlow()
    
    fun initWiFiSyncService(
        context: Context,
        syncPort: Int = WiFiSyncService.SYNC_PORT,
        udpDiscoveryPort: Int = WiFiSyncService.UDP_DISCOVERY_PORT
    ) {
        // The null check makes repeat calls no-ops, so the collectors start only once and later
        // context or port arguments are ignored.
        if (wifiSyncService == null) {
            wifiSyncService = WiFiSyncService(context, syncPort, udpDiscoveryPort)
            // 初始化WiFiSyncService的StateFlow监听
            viewModelScope.launch {
                // The non-null assertion holds because the field was just assigned and this class
                // never sets it back to null; each collector runs until viewModelScope is
                // cancelled.
                wifiSyncService!!.syncStatus.collect { status ->
                    _syncStatus.value = status
                }
            }
            viewModelScope.launch {
                wifiSyncService!!.discoveredDevices.collect { devices ->
                    _discoveredDevices.value = devices
                }
            }
            viewModelScope.launch {
                wifiSyncService!!.connectionStatus.collect { status ->
                    _connectionStatus.value = status
                }
            }
            viewModelScope.launch {
                wifiSyncService!!.syncConfirmation.collect { confirmation ->
                    _syncConfirmation.value = confirmation
                }
            }
            viewModelScope.launch {
                wifiSyncService!!.syncSuccessMessage.collect { message ->
                    _syncSuccessMessage.value = message
                }
            }
            viewModelScope.launch {
                wifiSyncService!!.syncProgress.collect { progress ->
                    _syncProgress.value = progress
                }
            }
            viewModelScope.launch {
                wifiSyncService!!.syncMessage.collect { message ->
                    _syncMessage.value = message
                }
            }
            viewModelScope.launch {
                wifiSyncService!!.isSyncCancellable.collect { cancellable ->
                    _isSyncCancellable.value = cancellable
                }
            }
        }
    }
    
    fun startSyncService() {
        wifiSyncService?.startSyncService()
    }
    
    fun stopSyncService() {
        wifiSyncService?.stopSyncService()
    }
    
    fun scanDevices() {
        // Set before the call, so the text appears even with no service, and a later emission from
        // the service's syncMessage replaces it.
        _syncMessage.value = "正在扫描设备..."
        wifiSyncService?.startDeviceDiscovery()
    }
    
    fun syncGoodsToDevice(device: SyncDevice, goods: List<Good>) {
        viewModelScope.launch {
            // Progress restarts at 0 here; onSuccess moves it to 1 and onError back to 0, while
            // the mirrored service progress flow may also write in between.
            _syncProgress.value = 0f
            _syncMessage.value = "正在连接到设备: ${device.name}"
            
            // 转换Good类型为com.example.comiexhibitionhelper.data.model.room.Good
            val roomGoods = goods.map { good ->
                com.example.comiexhibitionhelper.data.model.room.Good(
                    id = good.id,
                    groupId = good.groupId,
                    name = good.name,
                    price = good.price,
                    remark = good.remark,
                    stock = good.stock,
                    img = good.img,
                    setIds = good.setIds,
                    uuid = good.uuid
                )
            }
            
            // With no service, neither callback runs and the connecting message and zero progress
            // stay as set above.
            wifiSyncService?.syncGoodsToDevice(
                device = device,
                goods = roomGoods,
                onSuccess = {
                    _syncProgress.value = 1f
                    _syncMessage.value = "同步成功"
                },
                onError = { error ->
                    _syncProgress.value = 0f
                    _syncMessage.value = "同步失败: $error"
                }
            )
        }
    }

    fun connectToDevice(device: SyncDevice) {
        viewModelScope.launch {
            _syncMessage.value = "正在连接到设备: ${device.name}"
            // Only syncMessage reflects the result here; connectionStatus changes arrive
            // separately through the mirrored service flow.
            wifiSyncService?.connectToDevice(
                device = device,
                onSuccess = {
                    _syncMessage.value = "连接成功"
                },
                onError = { error ->
                    _syncMessage.value = "连接失败: $error"
                }
            )
        }
    }

    fun clearSyncMessage() {
        _syncMessage.value = ""
    }
    
    fun resetSyncProgress() {
        _syncProgress.value = 0f
    }
    
    fun updateManualIpAddress(ipAddress: String) {
        _manualIpAddress.value = ipAddress
    }
    
    fun updateManualPort(port: Int) {
        _manualPort.value = port
    }
    
    fun clearSyncConfirmation() {
        _syncConfirmation.value = null
    }
    
    fun clearSyncSuccessMessage() {
        // A StateFlow does not emit a value equal to its current one, so the service copy must be
        // cleared too or an identical message would never reach this mirror again.
        _syncSuccessMessage.value = ""
        // 服务中的消息也清除，下次相同的消息才会再次显示
        wifiSyncService?.clearSyncSuccessMessage()
    }
    
    /**
     * 设置同步完成回调
     * @param callback 同步完成回调
     */
    fun setOnSyncCompleted(callback: () -> Unit) {
        // Passed straight through, so a callback set before initWiFiSyncService is dropped rather
        // than stored.
        wifiSyncService?.setOnSyncCompleted(callback)
    }
    
    fun cancelSync() {
        wifiSyncService?.cancelSync()
    }
    
    // 开始设备发现
    fun startDeviceDiscovery() {
        // Unlike scanDevices, leaves syncMessage untouched.
        wifiSyncService?.startDeviceDiscovery()
    }
    
    // 停止设备发现
    fun stopDeviceDiscovery() {
        // Stops only the UDP discovery on the service; the sync service itself keeps running.
        wifiSyncService?.stopUdpDiscovery()
    }
    
    override fun onCleared() {
        super.onCleared()
        // Stops the service when the ViewModel is destroyed; the mirror coroutines end because
        // viewModelScope is cancelled at this point.
        stopSyncService()
    }
}
