package com.example.comiexhibitionhelper.service

/**
 * 同步任务确认信息
 * 用于在接收货物前向用户展示数量、来源设备并等待确认
 */
data class SyncConfirmation(
    val goodsCount: Int,
    val sourceDevice: String,
    val onConfirm: () -> Unit,
    val onReject: () -> Unit
)
