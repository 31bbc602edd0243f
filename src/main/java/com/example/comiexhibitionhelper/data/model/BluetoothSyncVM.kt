/*
 * Acts as a ViewModel over a lazily created BluetoothSyncService, mirroring each of the service's
 * state flows into its own read-only StateFlows for the UI. initBluetoothSyncService must run
 * first: until then every command is skipped through the null-safe calls, and
 * checkBluetoothPermissions returns a fixed message. Most commands are forwarded as they are.
 * syncGoodsToDevice and connectToDevice also write progress and message values locally, into the
 * same flows the service collectors feed, so the latest write from either side is what the UI
 * sees.
 */
package com.example.comiexhibitionhelper.data.model

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice
import com.example.comiexhibitionhelper.service.BluetoothSyncService
import com.example.comiexhibitionhelper.service.ConnectionStatus
import com.example.comiexhibitionhelper.service.SyncConfirmation
import com.example.comiexhibitionhelper.service.SyncStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BluetoothSyncVM : ViewModel() {

    /**
     * Null until initBluetoothSyncService creates it, and created at most once per ViewModel.
     */
    private var bluetoothSyncService: BluetoothSyncService? = null
    /**
     * Stored copies of the callbacks; if set before the service exists, they are only kept here
     * and are not passed to the service by the shown code.
     */
    private var onSyncCompleted: (() -> Unit)? = null
    private var onShowToast: ((String) -> Unit)? = null

    // 同步状态
    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    // 发现的设备列表
    private val _discoveredDevices = MutableStateFlow<List<BluetoothSyncDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BluetoothSyncDevice>> = _discoveredDevices.asStateFlow()

    // 连接状态
    private val _connectionStatus = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Disconnected)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    // 同步确认信息
    private val _syncConfirmation = MutableStateFlow<SyncConfirmation?>(null)
    val syncConfirmation: StateFlow<SyncConfirmation?> = _syncConfirmation.asStateFlow()

    // 同步成功消息
    private val _syncSuccessMessage = MutableStateFlow("")
    /**
     * Starts empty; after init it changes only through the service collector, including when
     * clearSyncSuccessMessage clears it inside the service.
     */
    val syncSuccessMessage: StateFlow<String> = _syncSuccessMessage.asStateFlow()

    // 同步进度
    private val _syncProgress = MutableStateFlow(0f)
    val syncProgress: StateFlow<Float> = _syncProgress.asStateFlow()

    // 同步消息
    private val _syncMessage = MutableStateFlow("")
    val syncMessage: StateFlow<String> = _syncMessage.asStateFlow()

    // 是否可以取消同步
    private val _isSyncCancellable = MutableStateFlow(false)
    val isSyncCancellable: StateFlow<Boolean> = _isSyncCancellable.asStateFlow()

    // 初始化蓝牙同步服务
    fun initBluetoothSyncService(context: Context) {
        // The null check makes repeated calls harmless: later calls keep the first service and its
        // context, and do not start duplicate collectors.
        if (bluetoothSyncService == null) {
            bluetoothSyncService = BluetoothSyncService(context)
            
            // 监听同步状态
            viewModelScope.launch {
                // Each flow gets its own coroutine because collect suspends while the source keeps
                // emitting; all are cancelled with viewModelScope when the ViewModel is cleared.
                bluetoothSyncService?.syncStatus?.collect { status ->
                    _syncStatus.value = status
                }
            }
            
            // 监听发现的设备
            viewModelScope.launch {
                bluetoothSyncService?.discoveredDevices?.collect { devices ->
                    _discoveredDevices.value = devices
                }
            }
            
            // 监听连接状态
            viewModelScope.launch {
                bluetoothSyncService?.connectionStatus?.collect { status ->
                    _connectionStatus.value = status
                }
            }
            
            // 监听同步确认
            viewModelScope.launch {
                bluetoothSyncService?.syncConfirmation?.collect { confirmation ->
                    _syncConfirmation.value = confirmation
                }
            }
            
            // 监听同步成功消息
            viewModelScope.launch {
                bluetoothSyncService?.syncSuccessMessage?.collect { message ->
                    _syncSuccessMessage.value = message
                }
            }
            
            // 监听同步进度
            viewModelScope.launch {
                bluetoothSyncService?.syncProgress?.collect { progress ->
                    _syncProgress.value = progress
                }
            }
            
            // 监听同步消息
            viewModelScope.launch {
                bluetoothSyncService?.syncMessage?.collect { message ->
                    _syncMessage.value = message
                }
            }
            
            // 监听是否可以取消同步
            viewModelScope.launch {
                bluetoothSyncService?.isSyncCancellable?.collect { cancellable ->
                    _isSyncCancellable.value = cancellable
                }
            }
        }
    }

    // 启动同步服务
    fun startSyncService() {
        bluetoothSyncService?.startSyncService()
    }

    // 停止同步服务
    fun stopSyncService() {
        bluetoothSyncService?.stopSyncService()
    }

    // 取消同步
    fun cancelSync() {
        bluetoothSyncService?.cancelSync()
    }

    // 开始设备发现
    fun startDeviceDiscovery() {
        bluetoothSyncService?.startDeviceDiscovery()
    }

    // 同步商品到设备
    fun syncGoodsToDevice(device: BluetoothSyncDevice, goods: List<Good>) {
        viewModelScope.launch {
            // 重置状态
            _syncProgress.value = 0f
            // Progress is reset to 0 before each sync, so a bar left at 1.0 from an earlier
            // success does not show during the new run.
            _syncMessage.value = "正在连接到设备: ${device.name}"
            
            // 将data.model.Good转换为data.model.room.Good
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
            
            // The goods are first copied field by field into the room Good type the service
            // expects. On success the callback sets progress to 1.0 and "同步成功"; on error it sets
            // progress to 0 and prefixes the error. Values the service emits on its own flows land
            // in the same two state flows.
            bluetoothSyncService?.syncGoodsToDevice(
                device = device,
                goods = roomGoods,
                onSuccess = {
                    // 更新状态
                    _syncProgress.value = 1.0f
                    _syncMessage.value = "同步成功"
                },
                onError = {
                    // 更新状态
                    _syncProgress.value = 0f
                    _syncMessage.value = "同步失败: $it"
                }
            )
        }
    }

    // 连接到设备
    fun connectToDevice(device: BluetoothSyncDevice) {
        // println writes to standard output, which Android routes to Logcat.
        println("BluetoothSyncVM: 开始连接设备: ${device.name}")
        viewModelScope.launch {
            _syncMessage.value = "正在连接到设备: ${device.name}"
            bluetoothSyncService?.connectToDevice(
                device = device,
                onSuccess = {
                    println("BluetoothSyncVM: 连接成功: ${device.name}")
                    _syncMessage.value = "连接成功"
                },
                onError = { error ->
                    println("BluetoothSyncVM: 连接失败: ${device.name}, 错误: $error")
                    _syncMessage.value = "连接失败: $error"
                }
            )
        }
    }

    // 设置同步完成回调
    fun setOnSyncCompleted(callback: () -> Unit) {
        // Forwarded only when the service already exists.
        onSyncCompleted = callback
        bluetoothSyncService?.setOnSyncCompleted(callback)
    }

    // 设置显示Toast消息的回调
    fun setOnShowToast(callback: (String) -> Unit) {
        onShowToast = callback
        bluetoothSyncService?.setOnShowToast(callback)
    }

    // 清除同步消息
    fun clearSyncMessage() {
        // Written locally, so it takes effect at once, but a later emission from the service's
        // syncMessage flow replaces it.
        _syncMessage.value = ""
    }

    // 清除同步确认信息
    fun clearSyncConfirmation() {
        // Clears the value inside the service; the local syncConfirmation becomes null only once
        // the collector receives the service's update.
        bluetoothSyncService?.clearSyncConfirmation()
    }

    // 清除同步成功消息
    fun clearSyncSuccessMessage() {
        bluetoothSyncService?.clearSyncSuccessMessage()
    }

    // 检查蓝牙权限
    fun checkBluetoothPermissions(): String {
        // The Elvis fallback means callers always get a String, even before initialization.
        return bluetoothSyncService?.checkBluetoothPermissions() ?: "蓝牙同步服务未初始化"
    }

    override fun onCleared() {
        // onCleared runs once, when the owner is finished for good; viewModelScope cancels the
        // collectors, and the service is stopped here as well.
        super.onCleared()
        // 停止同步服务
        bluetoothSyncService?.stopSyncService()
    }
}
