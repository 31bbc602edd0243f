package com.example.comiexhibitionhelper.data.model

/**
 * The state of a snapshot
 */
enum class SnapshotState(val value: String) {

    New("new"),

    Pending("pending"),

    /**
     * The stored value is "finish", not "finished", so code matching on value must use that
     * spelling.
     */
    Finished("finish")
}
