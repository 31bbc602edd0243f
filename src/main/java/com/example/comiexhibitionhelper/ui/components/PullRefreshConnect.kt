/*
 * Turns a child's nested scroll into pull-to-refresh: pull distance goes out via setOffsetTemp and
 * a refresh starts via setLoading. offset and loading are fixed per instance, so the checks only
 * see changed values in a new instance.
 */
package com.example.comiexhibitionhelper.ui.components

import android.util.Log

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class PullRefreshConnect(
    private val offset: Float,
    private val loading: Boolean,
    private val type: SwipeRefreshType,
    private val setLoading: (Boolean) -> Unit,
    private val setOffsetTemp: (Float) -> Unit,
) : NestedScrollConnection {
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return super.onPostFling(consumed, available)
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        val delta = available.y
        if (source == NestedScrollSource.UserInput && delta > 0) {
            // Downward leftover scroll adds to the pull: offset 950 plus 80 gives 1030, after
            // which the next pull on the Rolling type starts loading and resets the offset to 0.
            if (offset < 1000f) setOffsetTemp(offset + delta)
            else if (type == SwipeRefreshType.Rolling) {
                setLoading(true)
                setOffsetTemp(0f)
            }
            return Offset(0f, delta)
        }
        return Offset.Zero
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        Log.println(Log.INFO, "refresh", "onPreScroll")
        val delta = available.y
        if (source == NestedScrollSource.UserInput && delta < 0) {
            setOffsetTemp(offset + delta)
            // Upward drags shrink the pull; while loading, the drag is consumed so the child does
            // not scroll.
            return if (loading) Offset(0f, delta) else Offset.Zero
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        Log.println(Log.INFO, "refresh", "onPreFling")
        // On release, a pull of 700 or more starts a refresh if none is running; the offset always
        // resets to 0.
        if (offset >= 700) {
            setOffsetTemp(0f)
            if (!loading) setLoading(true)
        } else {
            setOffsetTemp(0f)
        }
        return Velocity.Zero
    }
}
