/*
 * Shows a modal dialog with caller content in a scrolling column above a bottom row of one or two
 * buttons, both described by a ModalButtonGroup. The left button calls onLeftClick directly. The
 * right click goes through useAndroidScope, and the flag it returns disables that button while it
 * is true. The content column's bottom padding keeps it clear of the button row that overlays it.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * The dialog is 300dp wide unless a width is given, and exactly the given height (by default as tall
 * as its content allows). By default, dismissing just sets visible to false; the caller decides
 * whether to render this at all.
 */
@Composable
fun ActionModalDialog(
    visible: MutableState<Boolean>,
    height: Dp = Dp.Unspecified,
    buttonGroup: ModalButtonGroup,
    onDismissRequest: () -> Unit = remember(visible) { { visible.value = false } },
    showRightButton: Boolean = true,
    width: Dp = 300.dp,
    noPadding: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembering the lambda keyed on buttonGroup keeps the same action instance across
    // recompositions until a new group is passed. This call runs even when the right button is
    // hidden, so composition order does not change with showRightButton.
    val (btnRequesting, doRequestData) = useAndroidScope(remember(buttonGroup) {
        { buttonGroup.onRightClick() }
    })


    Dialog(
        onDismissRequest = onDismissRequest
    ) {
        // Clip and background come before padding, so the inner space stays inside the rounded,
        // colored surface. With the defaults, 300dp minus 24dp per side leaves 252dp for the
        // content.
        Box(modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(6.dp))
            .background(smartTheme(MaterialTheme.colorScheme.surface, Color.White))
            .padding(horizontal = if (noPadding) 0.dp else 24.dp, vertical = if (noPadding) 0.dp else 18.dp), contentAlignment = Alignment.TopCenter) {

            // verticalScroll lets content taller than the dialog scroll inside the space left
            // above the 50dp reserved for the buttons.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    // leaves room for the button row at the bottom
                    .padding(bottom = 50.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                content()
            }

            // The Row is drawn after the Column in the same Box, so it sits on top at the bottom
            // edge.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 6.dp, end = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // This takes half the Row's width. By default that is 252dp minus 6dp per side, so
                // 240dp, and this button gets 120dp including its 3dp gap. It stays half width
                // when the right button is hidden.
                Button(
                    modifier = Modifier
                        .fillMaxWidth(.5f)
                        .padding(end = 3.dp),
                    enabled = buttonGroup.leftEnable,
                    onClick = remember(buttonGroup) {{
                        buttonGroup.onLeftClick()
                    }},
                    shape = RoundedCornerShape(4.dp)
                ) {
                    IconButtonContent(buttonGroup.leftText, buttonGroup.leftIcon)
                }

                if(showRightButton) {
                    // fillMaxWidth here takes the remaining half.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 3.dp),
                        enabled = buttonGroup.rightEnable && !btnRequesting.value,
                        onClick = remember(doRequestData) {{
                            // This runs onRightClick through the pair from useAndroidScope rather
                            // than calling it directly.
                            doRequestData()
                        }},
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        IconButtonContent(buttonGroup.rightText, buttonGroup.rightIcon)
                    }
                }
            }

        }
    }
}
