// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.utils

import com.drake.net.scope.AndroidScope
import com.drake.net.scope.NetCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Runs [block] in a new [AndroidScope] on [dispatcher] (the main thread by default). */
fun scope(
  dispatcher: CoroutineDispatcher = Dispatchers.Main,
  block: suspend CoroutineScope.() -> Unit
): AndroidScope = AndroidScope(dispatcher).launch(block)

/** Runs [block] in a new [NetCoroutineScope] on [dispatcher] (the main thread by default). */
fun scopeNet(
  dispatcher: CoroutineDispatcher = Dispatchers.Main,
  block: suspend CoroutineScope.() -> Unit
): AndroidScope = NetCoroutineScope(dispatcher).launch(block)
