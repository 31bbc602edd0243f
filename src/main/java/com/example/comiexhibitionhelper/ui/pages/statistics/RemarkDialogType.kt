/*
 * Selects RemarkDialog's mode: Check shows the remark read-only, and Edit makes it editable.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

enum class RemarkDialogType {
    Check,
    Edit,
}
