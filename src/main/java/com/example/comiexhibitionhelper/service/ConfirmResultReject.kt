package com.example.comiexhibitionhelper.service

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Lambda 实现：确认拒绝
 */
class ConfirmResultReject(
    private val continuation: CancellableContinuation<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A continuation resumes only once; a second call after accept or reject throws.
        continuation.resume(false)
    }
}
