/*
 * Statistics screen controls built on Compose: a sort control tied to a Statistics object, a
 * filter panel that edits a StatisticsFilter ViewModel, and a hook that turns the same filter's
 * state into a ticket predicate. The panel writes through the filter's setters and reads its flows
 * back with collectAsState, so every field shows the flow value rather than its own copy. Dates
 * and times are stored as strings; each picker dialog writes the chosen side, then asks
 * checkTimeToSwitch whether start and end should be swapped. useStatisticsFilter collects all nine
 * flows and wraps four rule lambdas in one call to filterRule.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.material3.rememberTooltipState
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsFilter
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.checkTimeToSwitch
import com.example.comiexhibitionhelper.service.filterRule
import com.example.comiexhibitionhelper.service.timeCheck
import com.example.comiexhibitionhelper.ui.components.CompareButton
import com.example.comiexhibitionhelper.ui.components.CompareSymbol
import com.example.comiexhibitionhelper.ui.components.compareSymbolResult

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Sort controls for a Statistics object: an arrow button that flips the direction and a menu that
 * picks the sort key. Only menu visibility is local; the direction comes from statistics.increase,
 * so icon and tooltip follow whatever that flow emits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsSort(
    statistics: Statistics,
) {
    // 是否展示排序方案菜单
    var visible by remember {
        // Starts closed. The filter icon sets it to true; dismissing the menu or choosing any item
        // sets it back to false.
        mutableStateOf(false)
    }

    // 记录排序方案
    val increase by statistics.increase.collectAsState()

    // 正序/倒序切换
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
            spacingBetweenTooltipAndAnchor = -70.dp
        ),
        tooltip = {
            PlainTooltip {
                // Reads the collected increase value, so the label changes only after
                // switchIncrease has updated the flow.
                Text(
                    text = if (increase) "正序" else "倒序"
                )
            }
        },
        state = rememberTooltipState()
    ) {
        // No local toggle here: the new direction reaches the arrow icon and the tooltip through
        // the increase flow.
        IconButton(
            onClick = {
                statistics.switchIncrease()
            }
        ) {
            // Up arrow when increase is true, down arrow when it is false.
            Icon(
                imageVector = if (increase) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
                contentDescription = null,
            )
        }

    }

    // 排序方案选择
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
            spacingBetweenTooltipAndAnchor = -70.dp
        ),
        tooltip = {
            PlainTooltip {
                Text(text = "筛选方式")
            }
        },
        state = rememberTooltipState()
    ) {
        // Only opens the menu; the sort key is set by the menu items below.
        IconButton(
            onClick = {
                visible = true
            },
        ) {
            Icon(
                imageVector = Icons.Filled.FilterList,
                contentDescription = "",
            )
        }
    }

    // 排序方案选择菜单
    DropdownMenu(
        expanded = visible,
        onDismissRequest = {
            visible = false
        },
        modifier = Modifier.background(
            color = Color.White
        ),
        offset = DpOffset(
            x = 40.dp,
            y = 0.dp
        )
    ) {
        // Each of the three items passes its TicketsSort entry's value to setSortBy and then
        // closes the menu, so one tap both sets the key and hides the list.
        DropdownMenuItem(
            text = {
                Text(text = "ID")
            },
            onClick = {
                statistics.setSortBy(TicketsSort.Id.value)
                visible = false
            }
        )
        DropdownMenuItem(
            text = {
                Text("金额")
            },
            onClick = {
                statistics.setSortBy(TicketsSort.Total.value)
                visible = false
            }
        )
        DropdownMenuItem(
            text = {
                Text(text = "件数")
            },
            onClick = {
                statistics.setSortBy(TicketsSort.Number.value)
                visible = false
            }
        )
    }
}

/**
 * Stateless text field shared by all filter inputs: the caller owns value and supplies the change
 * and clear callbacks. With showIcon true the field is read-only, so its text changes only through
 * onIconClick (a picker) or onClear. The number keyboard is the default; callers pass
 * KeyboardType.Decimal where a fraction is allowed.
 */
@Composable
fun FilterTextField(
    value: String,
    text: String,
    modifier: Modifier = Modifier,
    showIcon: Boolean = false,
    iconType: IconType = IconType.Date,
    onIconClick: () -> Unit = {},
    onClear: () -> Unit = {},
    keyboardType: KeyboardType = KeyboardType.NumberPassword,
    onValueChange: (String) -> Unit,
) {
    // Every edit is forwarded unchanged; the caller decides how the text is parsed and what is
    // stored.
    TextField(
        value = value,
        onValueChange = {
            onValueChange(it)
        },
        modifier = modifier,
        readOnly = showIcon,
        label = {
            Text(text)
        },
        leadingIcon = if (showIcon) {
            {
                // The leading icon appears only when showIcon is true; IconType.Date shows a
                // calendar and any other type shows a timer. Only a tap on the icon itself calls
                // onIconClick.
                Row {
                    Icon(
                        imageVector = if (iconType == IconType.Date) Icons.Filled.DateRange else Icons.Filled.Timer,
                        contentDescription = null,
                        modifier = Modifier
                            .clickable {
                                onIconClick()
                            }
                    )
                }
            }
        } else {
            null
        },
        trailingIcon = if (value.isNotEmpty()) {
            {
                // The clear icon is shown only while value is non-empty. onClear decides what
                // cleared means: the number fields store null, the date and time fields store an
                // empty string.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.clickable {
                        onClear()
                    }
                )
            }
        } else {
            null
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White
        )
    )
}

/**
 * Filter editor. The default viewModel() gives the StatisticsFilter of the current
 * ViewModelStoreOwner, and the reset button calls reset on that same instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsFilterPanel(
    filter: StatisticsFilter = viewModel()
) {
    // One padding modifier reused for spacing; chaining onto it, as in margin.fillMaxWidth(),
    // builds a new modifier and leaves margin itself unchanged.
    val margin = Modifier.padding(top = 12.dp)

    // 标题
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "筛选条件",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        // 重置按钮
        Button(
            onClick = {
                filter.reset()
            },
            modifier = Modifier.height(30.dp),
            shape = RoundedCornerShape(4.dp),
            contentPadding = PaddingValues(
                horizontal = 10.dp,
                vertical = 4.dp
            )
        ) {
            Text(
                text = "重置",
                fontSize = 13.sp,
            )
        }
    }

    HorizontalDivider(
        modifier = margin,
    )

    // Each filter group is its own lazy item, so the state remembered in a group (typed amount,
    // dialog flags, picker states) lives only while that item is composed.
    LazyColumn(
        modifier = Modifier.fillMaxHeight()
    ) {
        // 对应Id的筛选
        item {
            // A null id is shown as an empty string.
            val id by filter.id.collectAsState()

            // The text is parsed with toIntOrNull, so empty or non-numeric input such as "12a"
            // stores null. The field shows the parsed value again, so typing "007" displays "7".
            FilterTextField(
                value = id?.toString() ?: "",
                text = "单号(ID)",
                modifier = margin.fillMaxWidth(),
                onClear = { filter.setId(null) },
                onValueChange = {
                    filter.setId(it.toIntOrNull())
                },
            )

            HorizontalDivider(
                modifier = margin,
            )
        }

        // 金额的筛选
        item {
            // total is a nullable Double and symbol is the comparison chosen with CompareButton;
            // both come from the filter's flows.
            val total by filter.total.collectAsState()
            val symbol by filter.totalSymbol.collectAsState()
            // The typed text is shown while it still reads as the filter's amount, so "9" or "9."
            // stay as typed instead of turning into "9.0".
            val typedTotal = remember { mutableStateOf("") }

            Row(
                modifier = Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the current symbol and sends the user's new choice to setTotalSymbol.
                CompareButton(
                    symbol = symbol,
                ) {
                    filter.setTotalSymbol(it)
                }

                FilterTextField(
                    value = if (typedTotal.value.toDoubleOrNull() == total) typedTotal.value else total?.toString() ?: "",
                    text = "金额",
                    onClear = { filter.setTotal(null) },
                    keyboardType = KeyboardType.Decimal,
                    onValueChange = {
                        typedTotal.value = it
                        filter.setTotal(it.toDoubleOrNull())
                    }
                )
            }

            HorizontalDivider(modifier = margin)
        }

        // 件数的筛选
        item {
            // The piece-count filter: a nullable Int, paired with its own comparison symbol.
            val metric by filter.number.collectAsState()
            val symbol by filter.numberSymbol.collectAsState()

            Row(
                modifier = Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CompareButton(
                    symbol = symbol,
                ) {
                    filter.setNumberSymbol(it)
                }

                // Parsed the same way as the ID, with toIntOrNull and the default number keyboard,
                // so a fraction such as "2.5" stores null.
                FilterTextField(
                    value = metric?.toString() ?: "",
                    text = "件数",
                    onClear = { filter.setNumber(null) },
                    onValueChange = {
                        filter.setNumber(it.toIntOrNull())
                    }
                )
            }

            HorizontalDivider(modifier = margin)
        }

        // 日期与时间范围筛选
        item {
            // One picker state serves both date fields, so reopening the dialog shows the last
            // picked day whichever side is being edited.
            val datePickerState = rememberDatePickerState()

            // 是否展示日期筛选菜单
            var dateMenu by remember {
                mutableStateOf(
                    false
                )
            }

            // 正在筛选开始日期还是为结束日期
            var isSelectingStart by remember {
                // Set by the icon that opened the dialog; the confirm button uses it to decide
                // which side gets the picked date.
                mutableStateOf(false)
            }

            // Start and end dates as "yyyy-MM-dd" strings; clearing stores an empty string.
            val startDate by filter.startDate.collectAsState()
            val endDate by filter.endDate.collectAsState()

            // Kept as State objects and read through .value in the dialogs; they come from the
            // same flows as the time fields below.
            val startTime = filter.startTime.collectAsState()
            val endTime = filter.endTime.collectAsState()

            // Read-only: onValueChange does nothing, and only the picker or the clear icon change
            // the start date.
            FilterTextField(
                value = startDate,
                text = "开始日期",
                modifier = margin,
                showIcon = true,
                onIconClick = {
                    isSelectingStart = true
                    dateMenu = true
                },
                onClear = {
                    filter.setStartDate("")
                },
                onValueChange = {}
            )
            HorizontalDivider(modifier = margin)
            FilterTextField(
                value = endDate,
                text = "结束日期",
                modifier = margin,
                showIcon = true,
                onIconClick = {
                    isSelectingStart = false
                    dateMenu = true
                },
                onClear = {
                    filter.setEndDate("")
                },
                onValueChange = {}
            )

            // 日期筛选菜单
            if (dateMenu) {
                // Shown only while dateMenu is true. Dismissing closes it without touching the
                // filter.
                DatePickerDialog(
                    onDismissRequest = { dateMenu = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                dateMenu = false
                                datePickerState.selectedDateMillis?.let {
                                    // When no day is selected, selectedDateMillis is null and
                                    // confirming only closes the dialog.
                                    val date = Date(it)
                                    // The string is formatted in the default locale of the device
                                    // and in UTC, the zone of the picker's midnight millis.
                                    // timeCheck and checkTimeToSwitch receive it as "yyyy-MM-dd".
                                    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
                                    val formatted = format.format(date)

                                    // The new date is stored before the swap check, so a swap
                                    // below overwrites both sides.
                                    if (isSelectingStart) {
                                        filter.setStartDate(formatted)
                                    } else {
                                        filter.setEndDate(formatted)
                                    }

                                    // 检测切换日期
                                    val (startDateValue, endDateValue) = run {
                                        // The collected startDate and endDate still hold the
                                        // values from before this click, because the setter above
                                        // reaches them only through the flow, so the picked date
                                        // is put on its own side by hand.
                                        val startDateValue =
                                            if (isSelectingStart) formatted else startDate
                                        val endDateValue =
                                            if (!isSelectingStart) formatted else endDate

                                        startDateValue to endDateValue
                                    }

                                    // Gets a pair of flags from checkTimeToSwitch: the first swaps
                                    // the two dates, the second swaps the two times.
                                    val (isSwitchDate, isSwitchTime) = checkTimeToSwitch(
                                        startDate = startDateValue,
                                        endDate = endDateValue,
                                        startTime = startTime.value,
                                        endTime = endTime.value
                                    )

                                    if (isSwitchDate) {
                                        // Swaps from the fresh date and the untouched side.
                                        // Picking a start later than the current end sets start to
                                        // the old end and end to the picked day; picking an end
                                        // works the same way the other way round.
                                        filter.setStartDate(
                                            if (isSelectingStart) endDate else formatted
                                        )
                                        filter.setEndDate(
                                            if (!isSelectingStart) startDate else formatted
                                        )
                                    }

                                    if (isSwitchTime) {
                                        // Neither time was changed by this dialog, so a straight
                                        // exchange of the collected values is enough.
                                        filter.setStartTime(endTime.value)
                                        filter.setEndTime(startTime.value)
                                    }
                                }
                            },
                            modifier = Modifier.padding(
                                end = 20.dp
                            )
                        ) {
                            Text(
                                text = "选中",
                            )
                        }
                    },
                    modifier = Modifier.width(275.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = DatePickerDefaults.colors(
                        containerColor = Color.White
                    ),
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false
                    )

                ) {
                    // Scaled to 0.8 so the picker fits in the 275dp dialog, which turns off the
                    // platform default width.
                    DatePicker(
                        state = datePickerState,
                        modifier = Modifier
                            .scale(0.8f),
                    )
                }
            }

            HorizontalDivider(modifier = margin)

            // 是否展示时间筛选菜单
            var timeMenu by remember {
                mutableStateOf(
                    false
                )
            }

            // 正在筛选开始时间还是为结束时间
            var isSelectingStartTime by remember {
                mutableStateOf(false)
            }

            // Starts at 00:00 in 24-hour mode and is shared by both time fields, so reopening
            // shows the last chosen time.
            val timeState = rememberTimePickerState(
                initialHour = 0,
                initialMinute = 0,
                is24Hour = true
            )

            // Read-only like the date fields; the timer icon opens the time dialog for the start
            // side.
            FilterTextField(
                value = startTime.value,
                text = "开始时间",
                modifier = margin,
                showIcon = true,
                iconType = IconType.Time,
                onIconClick = {
                    isSelectingStartTime = true
                    timeMenu = true
                },
                onClear = {
                    filter.setStartTime("")
                },
                onValueChange = {}
            )
            HorizontalDivider(modifier = margin)
            FilterTextField(
                value = endTime.value,
                text = "结束时间",
                modifier = margin,
                showIcon = true,
                iconType = IconType.Time,
                onIconClick = {
                    isSelectingStartTime = false
                    timeMenu = true
                },
                onClear = {
                    filter.setEndTime("")
                },
                onValueChange = {}
            )

            // 时间筛选菜单
            if (timeMenu) {
                // A DatePickerDialog is used only as the frame with a confirm button; its content
                // is a TimePicker.
                DatePickerDialog(
                    onDismissRequest = { timeMenu = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                timeMenu = false

                                val hour = timeState.hour
                                val minute =
                                    timeState.minute

                                val hourText =
                                    if (hour >= 10) hour.toString() else "0$hour"
                                val minuteText =
                                    if (minute < 10) "0$minute" else minute.toString()

                                val formatted = "$hourText:$minuteText"

                                // 根据当前选中的状态（开始/结束）进行赋值
                                if (isSelectingStartTime) {
                                    // formatted is zero-padded "HH:mm" from the picker: hour 9 and
                                    // minute 5 give "09:05", hour 13 and minute 30 give "13:30".
                                    filter.setStartTime(formatted)
                                } else {
                                    filter.setEndTime(formatted)
                                }


                                // 检测切换时间
                                val (isSwitchDate, isSwitchTime) = checkTimeToSwitch(
                                    startDate = startDate,
                                    endDate = endDate,
                                    startTime = if (isSelectingStartTime) formatted else startTime.value,
                                    endTime = if (isSelectingStartTime) endTime.value else formatted
                                )

                                if (isSwitchDate) {
                                    // This dialog changes no date, so the collected startDate and
                                    // endDate are current and a plain exchange swaps them.
                                    filter.setStartDate(endDate)
                                    filter.setEndDate(startDate)
                                }

                                if (isSwitchTime) {
                                    // As in the date dialog, the fresh value is used for its own
                                    // side. With start "18:00" set and a new end of "09:00", a
                                    // swap leaves start at "09:00" and end at "18:00".
                                    filter.setStartTime(
                                        if (isSelectingStartTime) endTime.value else formatted
                                    )
                                    filter.setEndTime(
                                        if (isSelectingStartTime) formatted else startTime.value
                                    )
                                }
                            },
                            modifier = Modifier.padding(end = 20.dp)
                        ) {
                            Text(
                                text = "选中"
                            )
                        }
                    },
                    modifier = Modifier.width(275.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = DatePickerDefaults.colors(
                        containerColor = Color.White
                    ),
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false
                    )

                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                top = 12.dp
                            ),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // Centred in a full-width row and scaled to 0.8 to fit the narrow dialog.
                        TimePicker(
                            state = timeState,
                            modifier = Modifier
                                .scale(
                                    0.8f
                                )
                        )
                    }
                }
            }
        }
    }
}

/**
 * 采用该钩子对数据进行筛选
 */
@Composable
fun useStatisticsFilter(): (ticket: Ticket) -> Boolean {
    // This resolves the same StatisticsFilter that StatisticsFilterPanel gets by default only when
    // both use the same ViewModelStoreOwner, so the predicate reflects what the user entered
    // there.
    val filter: StatisticsFilter = viewModel()
    // Every flow is collected here, so a change to any filter value recomposes the caller and
    // yields a new predicate holding the new values.
    val id by filter.id.collectAsState()
    val total by filter.total.collectAsState()
    val totalSymbol by filter.totalSymbol.collectAsState()
    val number by filter.number.collectAsState()
    val numberSymbol by filter.numberSymbol.collectAsState()
    val startDate by filter.startDate.collectAsState()
    val endDate by filter.endDate.collectAsState()
    val startTime by filter.startTime.collectAsState()
    val endTime by filter.endTime.collectAsState()

    // Each rule returns true when its own condition is unset, so a ticket is kept only on the
    // outcome of filterRule over these four predicates.
    // The lambda captures the values from this composition, so callers must use the one from the
    // latest recomposition to see current filter values.
    return { ticket: Ticket ->
        filterRule(
            ticket,
            *arrayOf(
                { ticket: Ticket ->
                    if (id == null) {
                        true
                    } else {
                        // Only an exact ID match passes once an ID is set.
                        ticket.id == id
                    }
                },
                { ticket: Ticket ->
                    if (total == null) {
                        true
                    } else {
                        // The cast is needed because a delegated local such as total cannot be
                        // smart-cast after the null check.
                        compareSymbolResult(
                            ticket.total,
                            total as Double,
                            totalSymbol
                        )
                    }
                },
                { ticket: Ticket ->
                    if (number == null) {
                        true
                    } else {
                        // Sums the number of every goods line as a Double from 0.0; lines with 2
                        // and 3 give 5.0, and a ticket with no goods lines gives 0.0.
                        val totalCount = ticket.ticketGoods.fold(
                            0.0,
                        ) { acc, ticketGoods ->
                            acc + ticketGoods.number
                        }

                        // Compares the summed count with the Int limit using the symbol chosen in
                        // the panel; the cast again stands in for a smart cast on the delegated
                        // local.
                        compareSymbolResult(
                            totalCount,
                            number as Int,
                            numberSymbol
                        )
                    }
                },
                { ticket: Ticket ->
                    // 时间范围判断
                    timeCheck(
                        source = ticket.createTime,
                        startDate = startDate,
                        endDate = endDate,
                        startTime = startTime,
                        endTime = endTime
                    )
                }
            )
        )
    }
}
