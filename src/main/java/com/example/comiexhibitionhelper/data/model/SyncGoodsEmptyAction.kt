/*
 * A coroutine block that does nothing, usable as a no-op.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.coroutines.CoroutineScope

internal val syncGoodsEmptyAction:suspend CoroutineScope.()->Unit = {}
