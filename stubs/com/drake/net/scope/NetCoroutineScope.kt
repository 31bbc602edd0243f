// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.scope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** An AndroidScope for requests: errors no catch{} takes go to [com.drake.net.NetConfig.errorHandler]. */
open class NetCoroutineScope(
  dispatcher: CoroutineDispatcher = Dispatchers.Main
) : AndroidScope(dispatcher)
