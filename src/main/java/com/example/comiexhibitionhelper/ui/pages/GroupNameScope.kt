/*
 * Launches a network coroutine that looks up a group by name; any thrown error clears GlobalStore,
 * goes to handleError and ends loading.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.model.GlobalStore

fun groupNameScope(
    onSuccess: (Boolean) -> Unit,
    loading: MutableState<Boolean>,
    name: String
): AndroidScope = scopeNet {
    lookupGroupByName(this, name, onSuccess, loading)
}.catch { throwable ->
    // 请求或解析错误会走catch
    GlobalStore.clear()
    handleError(throwable)
    loading.value = false
}
