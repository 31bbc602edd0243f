// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.internal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi

/** A request's Deferred; when the coroutine awaiting it is cancelled, the request is cancelled too. */
@OptIn(InternalForInheritanceCoroutinesApi::class)
class NetDeferred<M>(private val deferred: Deferred<M>) : Deferred<M> by deferred {
  override suspend fun await(): M = try {
    deferred.await()
  } catch (e: CancellationException) {
    deferred.cancel(e)
    throw e
  }
}
