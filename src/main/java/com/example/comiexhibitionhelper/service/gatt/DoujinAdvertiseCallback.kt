/*
 * Advertising result callback that logs the outcome. A successful start also calls addService, so
 * the GATT service is registered on the already opened gattServer only once advertising is
 * running.
 */
package com.example.comiexhibitionhelper.service.gatt

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

class DoujinAdvertiseCallback(val cb: () -> Unit = {}): AdvertiseCallback() {
    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        Log.println(Log.INFO, "bnt", "服务端开启失败")
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        Log.println(Log.INFO, "bnt", "服务端开启成功")
        addService()
    }
}
