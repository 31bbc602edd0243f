// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.scope

import com.drake.net.NetConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** An AndroidScope for requests: errors no catch{} takes go to [NetConfig.errorHandler]. */
open class NetCoroutineScope(
  dispatcher: CoroutineDispatcher = Dispatchers.Main
) : AndroidScope(dispatcher) {
  override fun handleError(e: Throwable) {
    if (e !is CancellationException) NetConfig.errorHandler(e)
  }
}
