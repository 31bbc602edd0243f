package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

/**
 * 同步传输数据模型
 */
@Serializable
data class SyncRequest(
    val type: SyncRequestType,
    val data: String = ""
)
