/*
 * Starts saveGroupName in a scopeNet scope and returns that scope so the caller can cancel it. Any
 * failure shows an error snackbar with the exception's message, or a fixed fallback text when the
 * message is null.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

fun renameGroup(
    groupName: MutableState<String>,
    preferencesManager: PreferencesManager,
    name: String,
    ctx: AppUIContext
): AndroidScope =
    scopeNet {
        saveGroupName(groupName, preferencesManager, name)
    }.catch {
        // The catch handler receives the thrown exception as it.
        ctx.useMessage(
            UseMessageParams(
                text = it.message ?: "发生错误，修改社团名失败",
                width = 300.dp,
                type = SnackbarType.Error
            )
        )
    }
