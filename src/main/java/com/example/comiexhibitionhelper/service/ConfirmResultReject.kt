/*
 * Callback that resumes a suspended yes/no confirmation with false when it is invoked.
 */
package com.example.comiexhibitionhelper.service

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 同步确认回调：拒绝
 */
class ConfirmResultReject(
    private val continuation: CancellableContinuation<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Invoking it after the continuation has already resumed throws IllegalStateException.
        continuation.resume(false)
    }
}
