// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.scope

import android.util.Log
import com.drake.net.NetConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch as launchJob

/**
 * A scope that runs one block on [dispatcher]. An error of the block goes to [catch] if one is set,
 * else to [handleError]; [finally] runs after it either way (with the error, or null). Both may be
 * set after [launch]: if the block has already ended they run at once. Cancel it with cancel().
 */
open class AndroidScope(
  dispatcher: CoroutineDispatcher = Dispatchers.Main
) : CoroutineScope {
  // Errors are reported through the job's completion below; the handler only keeps them from
  // reaching the thread's uncaught-exception handler.
  private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

  override val coroutineContext: CoroutineContext = dispatcher + exceptionHandler + SupervisorJob()

  @Volatile private var catchBlock: (AndroidScope.(Throwable) -> Unit)? = null
  private lateinit var job: Job

  /** Starts [block]; called once, by scope{}/scopeNet{}. */
  open fun launch(block: suspend CoroutineScope.() -> Unit): AndroidScope {
    job = launchJob(block = block)
    job.invokeOnCompletion { e -> if (e != null && e !is CancellationException && catchBlock == null) logFailure { handleError(e) } }
    return this
  }

  /** Takes the block's error (not a cancellation) instead of [handleError]. */
  open fun catch(block: AndroidScope.(e: Throwable) -> Unit = {}): AndroidScope {
    catchBlock = block
    job.invokeOnCompletion { e -> if (e != null && e !is CancellationException) logFailure { block(e) } }
    return this
  }

  /** Runs when the block has ended: with its error (a CancellationException if cancelled), or null. */
  open fun finally(block: AndroidScope.(e: Throwable?) -> Unit = {}): AndroidScope {
    job.invokeOnCompletion { e -> logFailure { block(e) } }
    return this
  }

  // A failing catch/finally block would otherwise vanish into the no-op handler above.
  private fun logFailure(callback: () -> Unit) {
    try {
      callback()
    } catch (e: Throwable) {
      Log.e("Net", "catch/finally block failed", e)
    }
  }

  /** Reports an error no catch{} took, or one a catch{} hands on: to [NetConfig.errorHandler]. */
  open fun handleError(e: Throwable) {
    if (e !is CancellationException) NetConfig.errorHandler(e)
  }
}
