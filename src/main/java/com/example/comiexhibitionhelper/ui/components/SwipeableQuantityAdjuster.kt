/*
 * Wraps the given content in a box that turns a horizontal two-finger drag into a bounded quantity
 * change. While the fingers move, only a temporary quantity is shown and reported; lifting a
 * finger commits it through onQuantityChange. Remembered state holds the drag offset and the
 * quantity the drag counts from, and a LaunchedEffect resets them whenever the caller passes a new
 * currentQuantity. The pointer loop reads limits, sensitivity and callbacks through updated-state
 * holders. The same drag offset also drives a fade and shrink of the box. Dragging is off while
 * maxQuantity is not positive.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt

/**
 * 可左右滑动调整数量的组件
 * 
 * 功能：
 * 1. 双指左右滑动调整数值
 * 2. 抬起手指后才提交数值并触发回调
 * 3. 持续滑动时只更新临时数量，不触发数量变化回调
 * 4. 可调节灵敏度
 * 5. 提供实时数量变化回调用于UI显示
 * 6. 支持禁用状态（maxQuantity为0或负数时禁用）
 * 
 * @param onQuantityChange 数量变化回调（抬起手指时触发，持续滑动不触发）
 * @param currentQuantity 当前数量
 * @param minQuantity 最小数量
 * @param maxQuantity 最大数量
 * @param sensitivity 灵敏度（值越小越敏感，默认50）
 * @param modifier 修饰符
 * @param onTempQuantityChange 临时数量变化回调（实时回调，用于UI显示）
 * @param content 显示内容的Composable
 */
@Composable
fun SwipeableQuantityAdjuster(
    onQuantityChange: (Int) -> Unit,
    currentQuantity: Int,
    minQuantity: Int = 1,
    maxQuantity: Int = Int.MAX_VALUE,
    sensitivity: Float = 50f,
    modifier: Modifier = Modifier,
    onTempQuantityChange: ((Int) -> Unit)? = null,
    content: @Composable (displayQuantity: Int) -> Unit
) {
    // Summed horizontal movement since the drag started. It feeds both the quantity step count and
    // the alpha and scale feedback, so setting it back to 0 also animates the box back.
    var dragOffset by remember { mutableStateOf(0f) }
    // The quantity a drag counts from. Each move shows this plus the offset in whole steps, rather
    // than adding to the previously shown value.
    var baseQuantity by remember { mutableStateOf(currentQuantity) } // 基准数量
    var tempQuantity by remember { mutableStateOf(currentQuantity) } // 临时数量（用于显示）
    var hasStartedDragging by remember { mutableStateOf(false) } // 标记是否已经开始拖动
    var dragStarted by remember { mutableStateOf(false) } // 标记是否真正开始拖动（累计拖动距离是否>50）
    // Sums the absolute value of each move, so jiggling +30 px then -30 px counts 60 and passes
    // the 50 px threshold with no net movement.
    var totalDragDistance by remember { mutableStateOf(0f) } // 累计拖动距离
    
    // 当外部quantity变化时，重置内部状态
    LaunchedEffect(currentQuantity) {
        // Runs on first composition and whenever the key changes. If the caller keeps
        // currentQuantity unchanged after a commit, this does not run again and the box keeps
        // showing the committed value.
        baseQuantity = currentQuantity
        tempQuantity = currentQuantity
        dragOffset = 0f
    }
    
    // 检查是否可拖动
    val canDrag = maxQuantity > 0
    // The gesture handler below keeps running while canDrag stays the same, so it reads the latest
    // limits and callbacks through these instead of the ones it captured when it started.
    val currentMinQuantity by rememberUpdatedState(minQuantity)
    val currentMaxQuantity by rememberUpdatedState(maxQuantity)
    val currentSensitivity by rememberUpdatedState(sensitivity)
    val currentOnQuantityChange by rememberUpdatedState(onQuantityChange)
    val currentOnTempQuantityChange by rememberUpdatedState(onTempQuantityChange)
    
    // Fades once the offset passes 10 px either way, which gives feedback before the quantity has
    // moved a full step.
    val alpha by animateFloatAsState(
        targetValue = if (kotlin.math.abs(dragOffset) > 10) 0.8f else 1f,
        label = "alpha"
    )
    
    // Shrinks only past 20 px, so a small offset fades the box without changing its size.
    val scale by animateFloatAsState(
        targetValue = if (kotlin.math.abs(dragOffset) > 20) 0.95f else 1f,
        label = "scale"
    )
    
    Box(
        modifier = modifier
            .fillMaxWidth()
            // 更新alpha和scale到graphicsLayer
            .graphicsLayer {
                this.alpha = alpha
                this.scaleX = scale
                this.scaleY = scale
            }
            .pointerInput(canDrag) {
                // 禁用时不响应手势
                if (!canDrag) {
                    // The key is canDrag, so this block starts again and begins listening as soon
                    // as maxQuantity turns positive.
                    return@pointerInput
                }
                
                // The loop below never exits on its own. It ends only when pointerInput cancels it
                // on a key change or when the box leaves composition; the two locals reset with
                // it, while the remembered state does not.
                awaitPointerEventScope {
                    var isTwoFingerDragging = false // 标记是否正在双指拖动
                    var pressedFingerCount = 0 // 按下时的手指数量
                    
                    while (true) {
                        val event = awaitPointerEvent()
                        
                        when (event.type) {
                            // changes.size counts every pointer that is down, so the second
                            // finger's press gives 2. A third finger gives 3, which stops move
                            // handling until every finger lifts and the count is set to 0.
                            PointerEventType.Press -> {
                                // 记录按下的手指数量
                                pressedFingerCount = event.changes.size
                            }
                            // The x changes of both fingers are summed, so moving each finger 25
                            // px to the right adds 50 px, not 25.
                            PointerEventType.Move -> {
                                // 双指拖动：要求按下时为两个手指
                                if (pressedFingerCount == 2) {
                                    // 计算水平方向的移动距离
                                    val dragAmount = event.changes.fold(0f) { sum, change -> sum + change.positionChange().x }
                                    
                                    // 累计拖动距离，用于判断是否应该开始拖动
                                    totalDragDistance += kotlin.math.abs(dragAmount)
                                    
                                    // 开始拖动条件：累计拖动距离超过50px
                                    if (!isTwoFingerDragging && totalDragDistance > 50f) {
                                        // On the event that crosses the threshold, the base is
                                        // taken from the shown value and the offset cleared. Then
                                        // this same event's movement is added below, so of the
                                        // distance used to reach the threshold only this last move
                                        // counts.
                                        isTwoFingerDragging = true
                                        dragStarted = true
                                        hasStartedDragging = true
                                        // 从当前临时数量开始，保证体验顺滑
                                        baseQuantity = tempQuantity
                                        dragOffset = 0f
                                    }
                                    
                                        // 只有在已经开始拖动后才更新临时数量显示
                                        if (isTwoFingerDragging) {
                                            // The drag takes these moves, so the card under the
                                            // fingers does not take the last lift as a tap
                                            event.changes.forEach { it.consume() }
                                            dragOffset += dragAmount
                                            
                                            // 根据滑动距离计算新的临时数量（用于显示，不触发数量变化回调）
                                            val quantityDelta = (dragOffset / currentSensitivity).roundToInt()
                                            // Example with sensitivity 50: an offset of 130 gives
                                            // round(2.6) = 3, so a base of 5 shows 8, and -74
                                            // gives round(-1.48) = -1. coerceIn throws if
                                            // minQuantity is above maxQuantity.
                                            val newQuantity = (baseQuantity + quantityDelta).coerceIn(currentMinQuantity, currentMaxQuantity)
                                            // Only the shown value changes here; baseQuantity
                                            // stays fixed for the whole drag.
                                            tempQuantity = newQuantity
                                            
                                            // 实时回调临时数量
                                            currentOnTempQuantityChange?.invoke(tempQuantity)
                                        }
                                }
                            }
                            PointerEventType.Release -> {
                                // A release lists every pointer, the lifted ones as no longer
                                // pressed. One finger still pressed means one of the two fingers
                                // lifted: the drag is committed at once, and the remaining finger
                                // cannot resume it because pressedFingerCount drops to 1.
                                if (pressedFingerCount == 2 && event.changes.count { it.pressed } == 1) {
                                    // 两指中的一根手指抬起
                                    // 如果正在双指拖动，提交最终数量并重置状态
                                    if (isTwoFingerDragging) {
                                        // Clamped again because the limits may have changed
                                        // through the updated-state holders since the last move.
                                        val finalQuantity = tempQuantity.coerceIn(currentMinQuantity, currentMaxQuantity)
                                        
                                        // 提交最终数量（只有抬起手指时才提交，持续滑动不提交）
                                        currentOnQuantityChange(finalQuantity)
                                        // Keeps the display on the clamped value until the caller
                                        // passes a new currentQuantity.
                                        tempQuantity = finalQuantity
                                        
                                        // 重置状态
                                        dragOffset = 0f
                                        hasStartedDragging = false
                                        dragStarted = false
                                        totalDragDistance = 0f
                                        // With the flag cleared, a later threshold crossing begins
                                        // a new drag from the committed value.
                                        isTwoFingerDragging = false
                                    }
                                    
                                    // 更新按下的手指数量（一根手指仍然按着）
                                    pressedFingerCount = 1
                                } else if (event.changes.none { it.pressed }) {
                                    // 所有手指都抬起了
                                    if (isTwoFingerDragging) {
                                        // 提交最终数量并触发回调
                                        val finalQuantity = tempQuantity.coerceIn(currentMinQuantity, currentMaxQuantity)
                                        
                                        // 提交最终数量（只有抬起手指时才提交，持续滑动不提交）
                                        currentOnQuantityChange(finalQuantity)
                                        // Same commit as the one-finger-lift case, for when both
                                        // fingers lift in one event or after the count has dropped
                                        // to 1.
                                        tempQuantity = finalQuantity
                                        
                                        // 重置状态
                                        dragOffset = 0f
                                        hasStartedDragging = false
                                        dragStarted = false
                                        totalDragDistance = 0f
                                        isTwoFingerDragging = false
                                    }
                                    // After every finger lifts, only a new Press with two pointers
                                    // can start another drag, and it counts its distance from 0.
                                    pressedFingerCount = 0
                                    // Without this, distance from an earlier touch that never
                                    // reached 50 px would count toward the next touch's threshold.
                                    totalDragDistance = 0f
                                }
                            }
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // 使用临时数量显示内容
        content(tempQuantity)
    }
}
