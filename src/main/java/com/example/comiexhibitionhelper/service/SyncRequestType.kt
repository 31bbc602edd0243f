/*
 * Serializable kinds of SyncRequest: goods data sync or device discovery.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

@Serializable
enum class SyncRequestType {
    GOODS_SYNC,   // 商品数据同步
    DISCOVER      // 发现设备
}
