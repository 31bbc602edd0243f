package com.example.comiexhibitionhelper.ui.components

/**
 * Visual style of a snackbar message: useSnackbar picks the icon and its tint by it.
 */
enum class SnackbarType {
    Info,
    Warning,
    Error,
    Success,
}
