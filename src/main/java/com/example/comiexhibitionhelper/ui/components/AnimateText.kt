/*
 * Shows a number as centered text that slides vertically each time the value changes, using
 * AnimatedContent. The slide direction is picked for each change by comparing the new and old
 * values as floats, unless reverse always forces the downward slide.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

@Composable
fun AnimateText(
    targetState:Number,
    color:Color? = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = FontWeight.Normal,
    reverse: Boolean = false
) {
    // The spec is remembered keyed on reverse and targetState, so it is rebuilt for each new
    // value; inside it, targetState is this function's parameter and initialState comes from the
    // transition scope.
    val transitionSpec:(AnimatedContentTransitionScope<Number>.() -> ContentTransform) =
        remember(reverse, targetState) {
            {
                if (reverse) {
                    slideInVertically { -it } togetherWith slideOutVertically { it } // 下滑
                }
                else {
                    // Values are compared as floats so that mixed Number types can be compared;
                    // from 3 to 5, the new text enters from above and the old one leaves downward,
                    // while equal values take the upward branch.
                    if (targetState.toFloat() > initialState.toFloat()) {
                        // 如果新的值大于旧的值，则数字向下滚动
                        slideInVertically { -it } togetherWith slideOutVertically { it } // 下滑
                    } else {
                        // 如果新的值小于或等于旧的值，则数字向上滚动
                        slideInVertically { it } togetherWith slideOutVertically { -it } // 上滑
                    }
                }


            }
        }
    AnimatedContent(
        targetState = targetState,
        transitionSpec = transitionSpec,
        label = "animateContent"
    ) { count ->
        Text(text = count.toString(),
            color = color ?: Color.Unspecified,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center
        )
    }
}
