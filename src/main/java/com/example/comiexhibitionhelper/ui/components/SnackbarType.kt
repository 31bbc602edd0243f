package com.example.comiexhibitionhelper.ui.components

/**
 * Visual style of a snackbar message; no shown code maps each value.
 */
enum class SnackbarType {
    Info,
    Warning,
    Error,
    Success,
}
