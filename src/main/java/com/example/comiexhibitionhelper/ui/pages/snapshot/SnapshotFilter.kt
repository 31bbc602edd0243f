/*
 * Renders a filter panel for ticket snapshots and builds the matching predicate, with both parts
 * reading the same SnapshotFilterVM fields for id, start and end date, and start and end time.
 * When both use the default viewModel() under the same owner, they share one instance, so edits in
 * the panel reach the predicate. The panel writes only through the view model's setters: typed
 * text for the id, and picker confirmations for the bounds, stored as yyyy-MM-dd and HH:mm
 * strings. After each confirmation, checkTimeToSwitch returns two flags and the handler swaps the
 * dates, the times, or both. useSnapshotFilter rebuilds its predicate whenever a field changes and
 * hands the matching to filterRule and timeCheck.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.SnapshotFilterVM
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.service.checkTimeToSwitch
import com.example.comiexhibitionhelper.service.filterRule
import com.example.comiexhibitionhelper.service.timeCheck
import com.example.comiexhibitionhelper.ui.pages.statistics.FilterTextField
import com.example.comiexhibitionhelper.ui.pages.statistics.IconType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SnapshotFilter(vm: SnapshotFilterVM = viewModel()) {
    // One padding modifier is reused for every divider and field so their 12.dp top gap stays the
    // same. The ID field extends it with fillMaxWidth, which leaves the shared value unchanged
    // because Modifier chains are immutable.
    val padding = Modifier.padding(top = 12.dp)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,

        ) {
        Text("筛选条件", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

        // vm::reset is bound directly; the fields below show whatever it leaves in the view model,
        // because they follow its collected state.
        Button(
            onClick = vm::reset,
            Modifier.height(30.dp),
            shape = RoundedCornerShape(4.dp),
            contentPadding = PaddingValues(10.dp, 4.dp),
        ) {
            Text("重置", style = MaterialTheme.typography.bodySmall)
        }
    }

    HorizontalDivider(padding)

    // fillMaxHeight gives the list the remaining height, so the fields scroll when the panel is
    // short.
    LazyColumn(Modifier.fillMaxHeight()) {
        item {
            // Collected inside the item, so a change to id recomposes this item's content. Each
            // keystroke goes straight to setId, and clearing stores an empty string, which the
            // predicate treats as no id filter.
            val id by vm.id.collectAsState()

            FilterTextField(
                id, "单号(ID)",
                padding.fillMaxWidth(),
                onClear = { vm.setId("") },
                onValueChange = vm::setId
            )

            HorizontalDivider(padding)
        }

        item {
            // 日期
            val datePickerState = rememberDatePickerState()
            // One dialog and one DatePickerState serve both date fields. isStartDate records which
            // field opened the dialog, so the confirm handler knows which bound to write. The
            // state survives between openings, so the picker shows the last confirmed day rather
            // than the field's current text.
            var showDatePicker by remember { mutableStateOf(false) }
            var isStartDate by remember { mutableStateOf(false) }
            // These are values read during this composition. Setter calls in the dialog handlers
            // don't change them until the next recomposition, so inside a handler they still hold
            // the bounds from before the pick, and the swap logic relies on that.
            val startDate by vm.startDate.collectAsState()
            val endDate by vm.endDate.collectAsState()
            val startTime by vm.startTime.collectAsState()
            val endTime by vm.endTime.collectAsState()

            // The field is read-only and input comes only through the picker, so onValueChange is
            // a no-op. onClear clears the bound to an empty string.
            FilterTextField(
                startDate,
                "开始日期",
                padding,
                true,
                onIconClick = {
                    isStartDate = true
                    showDatePicker = true
                },
                onClear = { vm.setStartDate("") },
                onValueChange = {}
            )
            HorizontalDivider(padding)

            FilterTextField(
                endDate,
                "结束日期",
                padding,
                true,
                onIconClick = {
                    isStartDate = false
                    showDatePicker = true
                },
                onClear = { vm.setEndDate("") },
                onValueChange = {}
            )

            // Dismissing only hides the dialog; nothing is written unless the confirm button is
            // pressed.
            if (showDatePicker) {
                DatePickerDialog(
                    onDismissRequest = { showDatePicker = false },
                    confirmButton = {
                        Button(
                            { // onClick
                                showDatePicker = false
                                // With no day selected, confirming just closes the dialog and both
                                // dates stay as they were.
                                datePickerState.selectedDateMillis?.let { millis ->
                                    val date = Date(millis)
                                    // The day is formatted in UTC, the zone of the picker's
                                    // midnight millis, and the device's locale. This string is the
                                    // form that checkTimeToSwitch and timeCheck get compared against.
                                    val formatted = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale.getDefault()
                                    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
                                        .format(date)

                                    // The picked day is written first; a swap below may overwrite
                                    // both dates right after.
                                    if (isStartDate) vm.setStartDate(formatted)
                                    else vm.setEndDate(formatted)

                                    // todo: startDate, endDate变化测试
                                    val start = if (isStartDate) formatted else startDate
                                    // start and end pair the new pick with the other bound's old
                                    // value, because startDate and endDate still hold the values
                                    // from before the pick.
                                    val end = if (!isStartDate) formatted else endDate
                                    // Gets the new date pair with the unchanged times and returns
                                    // two flags: one for swapping the dates, one for swapping the
                                    // times.
                                    val (switchDate, switchTime) = checkTimeToSwitch(
                                        start,
                                        end,
                                        startTime,
                                        endTime
                                    )

                                    // 时序调换条件1：日期倒置，调换日期
                                    if (switchDate) {
                                        // The new day and the other bound trade places, and the
                                        // picked bound's old value is dropped. Picking start D2
                                        // while end is D1 gives start D1, end D2. Picking end D1
                                        // while start is D2 gives the same result.
                                        vm.setStartDate(if (isStartDate) endDate else formatted) // endDate变化同下
                                        vm.setEndDate(if (isStartDate) formatted else startDate) // startDate变化同下
                                    }

                                    // 条件2：日期相同而时间倒置，调换时间
                                    if (switchTime) {
                                        // Neither time changed in this handler, so the old
                                        // startTime and endTime are simply exchanged.
                                        vm.setStartTime(endTime)
                                        vm.setEndTime(startTime)
                                    }

                                }
                            },
                            Modifier.padding(end = 20.dp)
                        ) {
                            Text("确定", style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    modifier = Modifier.width(275.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = DatePickerDefaults.colors(containerColor = Color.White),
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false
                    )
                )
                {
                    // Scaled to 0.8 so it draws smaller inside the 275.dp dialog; scale doesn't
                    // change the space it takes in layout.
                    DatePicker(
                        state = datePickerState,
                        modifier = Modifier.scale(0.8f)
                    )
                }
            }

            HorizontalDivider(padding)

            // 时间
            var showTimePicker by remember { mutableStateOf(false) }
            var isStartTime by remember { mutableStateOf(false) }
            // A single 24-hour TimePickerState is shared by both time fields, as with the date
            // picker, and isStartTime picks the target bound.
            val timePickerState = rememberTimePickerState(is24Hour = true)

            FilterTextField(
                startTime,
                "开始时间",
                padding,
                true,
                IconType.Time,
                onIconClick = {
                    isStartTime = true; showTimePicker = true
                },
                onClear = { vm.setStartTime("") },
                onValueChange = {}
            )
            HorizontalDivider(padding)
            FilterTextField(
                endTime,
                "结束时间",
                padding,
                true,
                IconType.Time,
                onIconClick = {
                    isStartTime = false; showTimePicker = true
                },
                onClear = { vm.setEndTime("") },
                onValueChange = {}
            )

            // The time dialog reuses DatePickerDialog as its shell. On confirm, the hour and
            // minute are zero-padded to HH:mm, so hour 9 and minute 5 give "09:05" and hour 14 and
            // minute 30 give "14:30". The result goes to the chosen bound, then the same swap
            // check runs with the dates unchanged.
            if (showTimePicker) {
                DatePickerDialog(
                    onDismissRequest = { showTimePicker = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                showTimePicker = false
                                val hour = timePickerState.hour
                                val minute = timePickerState.minute
                                val formatted = (if (hour >= 10) "$hour" else "0$hour") + ":" +
                                        if (minute < 10) "0$minute" else "$minute"

                                if (isStartTime) vm.setStartTime(formatted)
                                else vm.setEndTime(formatted)

                                val (switchDate, switchTime) = checkTimeToSwitch(
                                    startDate,
                                    endDate,
                                    if (isStartTime) formatted else startTime,
                                    if (!isStartTime) formatted else endTime
                                )

                                if (switchDate) {
                                    // Dates weren't touched here, so a date swap exchanges the old
                                    // startDate and endDate.
                                    vm.setStartDate(endDate)
                                    vm.setEndDate(startDate)
                                }
                                if (switchTime) {
                                    // The new time and the other bound trade places: setting start
                                    // to 18:00 while end is 09:00 gives start 09:00, end 18:00,
                                    // and setting end to 09:00 while start is 18:00 gives the same
                                    // result.
                                    vm.setStartTime(if (isStartTime) endTime else formatted)
                                    vm.setEndTime(if (!isStartTime) startTime else formatted)
                                }
                            },
                            Modifier.padding(end = 20.dp)
                        ) {
                            Text("确定", style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    modifier = Modifier.width(275.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = DatePickerDefaults.colors(containerColor = Color.White),
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false
                    )
                )
                {
                    // Centers the scaled TimePicker under a 12.dp top gap inside the dialog.
                    Row(
                        Modifier.fillMaxWidth().padding(top = 12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        TimePicker(
                            state = timePickerState,
                            modifier = Modifier.scale(0.8f)
                        )
                    }
                }
            }
        }
    }
}

// 返回按单号与时间范围筛选快照的判断函数
@Composable
fun useSnapshotFilter(vm:SnapshotFilterVM = viewModel()): (TicketSnapshot) -> Boolean {
    // Each field is collected here, so a change recomposes the caller and yields a new predicate.
    val id by vm.id.collectAsState()
    val startDate by vm.startDate.collectAsState()
    val endDate by vm.endDate.collectAsState()
    val startTime by vm.startTime.collectAsState()
    val endTime by vm.endTime.collectAsState()

    // Keyed on all five values, remember keeps the same lambda instance while they are unchanged,
    // so callers can use it as a key. The two rules are spread into filterRule's varargs. The
    // first passes every ticket when id is blank and otherwise needs tk.id to contain it,
    // case-sensitively. The second hands createTime and the four bounds to timeCheck.
    return remember(id, startDate, endDate, startTime, endTime) {
        { ticket: TicketSnapshot ->
            filterRule(
                ticket,
                *arrayOf(
                    { tk: TicketSnapshot -> if (id.isBlank()) true else tk.id.contains(id) },
                    { tk: TicketSnapshot -> timeCheck(tk.createTime,startDate,endDate,startTime,endTime) }
                )
            )
        }
    }
}
