/*
 * Shows a button that opens a dropdown list of database names and reports the name the user taps
 * through onSelected. The menu's open state lives in local Compose state, which the box, the menu
 * and every item read and reset. Picking an item calls onSelected first, then clears selectedText
 * and collapses the menu.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.service.smartTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatabaseList(databases: List<String>, onSelected: (String) -> Unit) {
    // Flipped by the anchor's expand callback and forced to false on dismiss or pick, so every
    // close path funnels through this one flag.
    var expanded by remember { mutableStateOf(false) }

    // 选项框文本
    var selectedText by remember { mutableStateOf("") }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = {
            expanded = !expanded
            selectedText = if (expanded) {
                ""
            } else {
                ""  // 未选择的时候选择器的文字也要刷新
            }
        }
    ) {
        // The button's own onClick is empty; taps open the menu because the menuAnchor modifier
        // routes them to onExpandedChange, and PrimaryNotEditable marks an anchor that takes no
        // typed input.
        Button(
            onClick = {},
            modifier = Modifier.menuAnchor(type = MenuAnchorType.PrimaryNotEditable),
            shape = RoundedCornerShape(4.dp)
        ) {
            Text(text = "选择现有数据库")
        }

        // The heightIn cap of 250dp leaves room for about seven 35dp rows, plus their dividers.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
                selectedText = ""  // 未选择的时候选择器的文字也要刷新
                               },
            modifier = Modifier
                .heightIn(min = 0.dp, max = 250.dp)
                .background(
                    smartTheme(
                        dark = MaterialTheme.colorScheme.outlineVariant,
                        light = Color.White
                    )
                )
        ) {
            databases.filter { it.contains(selectedText) }.forEachIndexed{ index, s ->
                val dividerColor = smartTheme(MaterialTheme.colorScheme.onTertiaryContainer, Color(234, 234, 236))
                if (index == 0) HorizontalDivider(color = dividerColor)
                // onSelected runs before the state is reset, so the caller receives the name while
                // the menu is still marked open.
                DropdownMenuItem(
                    text = { Text(
                        text = s,
                        color = smartTheme(
                            dark = MaterialTheme.colorScheme.onTertiaryContainer,
                            light = Color.Unspecified
                        )) },
                    onClick = {
                        onSelected(s)
                        selectedText = ""
                        expanded = false
                                },
                    modifier = Modifier.height(35.dp)
                )
                HorizontalDivider(color = dividerColor)
            }
        }
    }
}
