/*
 * Turns a keyboard-emulating scanner's key presses into barcode strings inside a Compose screen.
 * BarcodeScannerGun lays a transparent, always-empty BasicTextField over its area, requests focus
 * for it and hides the soft keyboard, then reads each key through onPreviewKeyEvent. Accepted
 * characters build up in remembered state, a gap of more than 100 ms since the last accepted
 * character starts a fresh buffer, and Enter hands the trimmed buffer to onBarcodeScanned.
 * useBarcodeScannerGun wraps the same component in a lambda that composes it only when enabled.
 */
package com.example.comiexhibitionhelper.ui.components

import android.util.Log
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

/**
 * 蓝牙扫码枪组件
 * 用于接收蓝牙扫码设备的输入
 * 蓝牙扫码枪通常会将扫码结果作为键盘输入发送，结尾带有回车符
 * 
 * 该组件通过无形输入框捕获蓝牙扫码枪的快速连续按键输入，
 * 在检测到回车键时将收集到的字符串作为条形码返回
 */
@Composable
fun BarcodeScannerGun(
    onBarcodeScanned: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // 输入缓冲区，用于收集来自扫码枪的连续字符
    var inputBuffer by remember { mutableStateOf("") }
    // 最后一次输入的时间戳，用于检测两次输入之间的时间间隔
    var lastInputTime by remember { mutableStateOf(0L) }
    // 焦点请求器，用于控制文本框的焦点状态
    val focusRequester = remember { FocusRequester() }
    // 键盘控制器，用于控制软键盘的显示/隐藏
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // 当启用状态改变时，尝试请求焦点
    LaunchedEffect(enabled) {
        // The effect restarts whenever enabled changes, which cancels a pending delay; when
        // enabled turns false nothing happens here, and key handling stops through the enabled
        // check below.
        if (enabled) {
            // 延迟一段时间，确保UI已准备好
            delay(100)
            // Focus is requested first and the keyboard hidden afterwards, because focusing a text
            // field can raise the soft keyboard; if there is no keyboard controller, only focus is
            // requested.
            focusRequester.requestFocus()
            // 隐藏软键盘，防止干扰扫码枪输入
            keyboardController?.hide()
        }
    }
    
    // 创建一个覆盖整个区域的透明输入框，用于捕获扫码枪输入
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The field always shows an empty value and drops every change. The scanned text lives
        // only in inputBuffer, which is filled by onPreviewKeyEvent (ahead of the field's own key
        // handling, which would take the key presses). Focus comes from focusable(enabled), not
        // from the field's own enabled flag.
        BasicTextField(
            value = TextFieldValue(""),
            onValueChange = { /* 忽略直接值变化 */ },
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable(enabled)
                .onPreviewKeyEvent { keyEvent ->
                    // 仅在启用状态下处理按键事件
                    if (enabled) {
                        // 获取当前时间戳
                        val currentTime = System.currentTimeMillis()
                        
                        // 如果两次输入间隔超过100毫秒，则认为是新的扫码会话
                        if (currentTime - lastInputTime > 100) {
                            // This check runs for every key event, key-ups included, before the
                            // event type is checked. For example, characters accepted at 0, 20 and
                            // 40 ms followed by Enter at 60 ms keep the buffer (gap 20). A key at
                            // 250 ms after one at 100 ms (gap 150) empties it first.
                            inputBuffer = ""
                        }
                        
                        // 仅对按键按下事件做出响应
                        when {
                            // Key-up and other event types return false, so they are not consumed,
                            // but the timing reset above has already run for them.
                            keyEvent.type == KeyEventType.KeyDown -> {
                                when {
                                    // 当检测到回车键时，表示扫码结束
                                    keyEvent.key == Key.Enter -> {
                                        // The callback receives the trimmed text while the log
                                        // shows it untrimmed, and the buffer is cleared only after
                                        // the callback returns.
                                        if (inputBuffer.isNotEmpty()) {
                                            // 输出调试信息
                                            Log.d("BarcodeScannerGun", "扫码枪输入: $inputBuffer")
                                            // 调用回调函数，将条形码传递给调用者
                                            onBarcodeScanned(inputBuffer.trim())
                                            // 重置输入缓冲区
                                            inputBuffer = ""
                                        }
                                        // Enter is consumed even when the buffer is empty, so it
                                        // never reaches the field or outer handlers.
                                        true
                                    }
                                    // 当检测到退格键时，删除最后一个字符
                                    keyEvent.key == Key.Backspace -> {
                                        if (inputBuffer.isNotEmpty()) {
                                            // For example, "AB12" becomes "AB1"; lastInputTime is
                                            // left unchanged.
                                            inputBuffer = inputBuffer.dropLast(1)
                                        }
                                        true
                                    }
                                    // 其他普通字符处理
                                    else -> {
                                        // 获取按键对应的字符
                                        val keyChar = keyEvent.utf16CodePoint.toChar()
                                        // 只接受字母、数字和列出的符号
                                        if (keyChar.isLetterOrDigit() || 
                                            ".-_:/@#$%^&*()+={}[]|\\;\"\'<>,?/~`".contains(keyChar)) {
                                            // Only accepted characters update lastInputTime, so
                                            // the 100 ms window is measured from the last
                                            // character kept. Space is not in the list, so it is
                                            // dropped.
                                            inputBuffer += keyChar
                                            // 更新最后输入时间
                                            lastInputTime = currentTime
                                            // 输出当前缓冲区内容用于调试
                                            Log.d("BarcodeScannerGun", "当前输入缓冲: $inputBuffer")
                                            
                                        }
                                        // Every key-down is consumed while enabled, including
                                        // characters the filter rejected.
                                        true
                                    }
                                }
                            }
                            else -> false
                        }
                    } else {
                        // 如果组件被禁用，则不处理任何按键事件
                        false
                    }
                },
            enabled = false,
            readOnly = false,
            textStyle = TextStyle(color = Color.Transparent),
            decorationBox = barcodeScannerGunContent
        )
    }
}

/**
 * 扫码枪组件的便捷访问点
 * 在需要使用蓝牙扫码枪的页面中，可以通过此 Composable 添加隐藏的扫码枪输入框
 * 
 * @param onBarcodeScanned 条形码扫描结果回调函数
 * @param enabled 是否启用扫码枪功能，默认为 true
 * @return 返回一个可组合函数，用于在 Composable 中添加扫码枪组件
 */
@Composable
fun useBarcodeScannerGun(
    onBarcodeScanned: (String) -> Unit,
    enabled: Boolean = true
): @Composable () -> Unit = {
    if (enabled) {
        // The enabled value is captured when useBarcodeScannerGun runs; when it is false nothing
        // is composed, so the component only ever receives true here.
        BarcodeScannerGun(
            onBarcodeScanned = onBarcodeScanned,
            modifier = Modifier.fillMaxSize(),
            enabled = enabled
        )
    }
}
