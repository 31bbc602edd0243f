/*
 * Adapts a suspended Boolean continuation into a no-argument callback that resumes it with true.
 */
package com.example.comiexhibitionhelper.service

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ConfirmationAcceptResumer(
    private val continuation: CancellableContinuation<Boolean>
) : () -> Unit {
    override fun invoke() {
        continuation.resume(true)
    }
}
