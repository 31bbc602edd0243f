package com.example.comiexhibitionhelper.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.vector.ImageVector

import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeNet

/**
 * 模态框底部按钮组配置
 * @param leftText 左侧按钮文字
 * @param leftIcon 左侧按钮图标
 * @param rightText 右侧按钮文字
 * @param rightIcon 右侧按钮图标
 * @param leftEnable 左侧按钮是否可用
 * @param rightEnable 右侧按钮是否可用
 * @param onLeftClick 左侧按钮点击事件
 * @param onRightClick 右侧按钮点击事件
 */
data class ModalButtonGroup(
    val leftText: String = "取消",
    val leftIcon: ImageVector = Icons.Filled.Close,
    val rightText: String = "确定",
    val rightIcon: ImageVector = Icons.Filled.Check,
    val leftEnable: Boolean = true,
    val rightEnable: Boolean = true,
    val onLeftClick: () -> Unit = {},
    val onRightClick: () -> AndroidScope? = { scopeNet { } },
)
