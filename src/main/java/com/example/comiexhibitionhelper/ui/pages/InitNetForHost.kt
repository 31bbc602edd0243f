/*
 * Sets up networking against the remote database address currently held in the global store, using
 * the given token.
 */
package com.example.comiexhibitionhelper.ui.pages

import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.initNet

internal suspend fun initNetForHost(token: String) {
    initNet(GlobalStore.remoteDatabaseAddress.value, token)
}
