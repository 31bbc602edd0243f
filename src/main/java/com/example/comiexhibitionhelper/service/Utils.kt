/*
 * Helpers for a mobile app whose data comes either from a remote server or from a local store,
 * chosen by the string in GlobalStore.databaseType. checkRequiredSettings reads saved preferences
 * into GlobalStore and, in remote mode, calls initNet. After that, smartRequest and
 * asyncSmartRequest send each call to the remote or the local branch. The remaining functions are
 * standalone. They parse and compare date-time strings, sort lists, format prices, pick a theme
 * colour, draw labelled QR and barcode images, and save images to the gallery or to app storage.
 */
package com.example.comiexhibitionhelper.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.icu.text.DecimalFormat
import android.icu.text.DecimalFormatSymbols
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

import com.drake.net.NetConfig
import com.drake.net.interceptor.RequestInterceptor
import com.drake.net.okhttp.setConverter
import com.drake.net.okhttp.setRequestInterceptor
import com.drake.net.request.BaseRequest
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.ui.components.loading
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import kotlin.math.max
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Runs one of two suspend blocks inside a Net scope and returns that scope. The value either block
 * returns is not passed on, so callers must act inside the blocks. The given finally callback is
 * attached to the scope's finally handler.
 */
fun <R> smartRequest(
    requestFunction: suspend CoroutineScope.() -> R,
    dbFunction: suspend CoroutineScope.() -> R,
    `finally`: () -> Unit = {}
): AndroidScope {
    Log.println(
        Log.INFO,
        "succ",
        GlobalStore.databaseType.value
    )
    return scopeNet {
        // The mode is read when the coroutine runs, not when smartRequest is called. A switch of
        // GlobalStore.databaseType made before the scope starts is therefore honoured.
        if (GlobalStore.databaseType.value == DatabaseType.Remote.value) {
            requestFunction()
        } else {
            dbFunction()
        }
    }.finally {
        `finally`()
    }
}

/**
 * Like smartRequest, except that loading is incremented on entry and the finally handler calls
 * removeRange(0, 1) on it, whether the chosen branch succeeds or throws.
 */
fun <R> asyncSmartRequest(
    remote: suspend CoroutineScope.() -> R,
    local: suspend () -> R,
    callback: () -> Unit = {}
) = scopeNet {
    loading += 1
    if (GlobalStore.databaseType.value == DatabaseType.Remote.value) {
        remote()
    } else {
        // The local block takes no CoroutineScope receiver, so it is started as a child with async
        // and awaited. Its failure still fails this scope.
        async { local() }.await()
    }
    // Runs only if the chosen branch returned normally. An exception skips it, but the finally
    // handler still runs.
    callback()
}.finally {
    loading.removeRange(0, 1)
}

/**
 * Sets up the Net library for the given host with a serialization converter and an interceptor
 * that adds the token to every request. It also mirrors both values into GlobalStore so other code
 * can read the active connection.
 */
fun initNet(host: String, token: String) {
    NetConfig.initialize(host) {
        setConverter(SerializationConverter())
        setRequestInterceptor(object : RequestInterceptor {
            override fun interceptor(request: BaseRequest) {
                // The token becomes the whole Authorization value; no scheme prefix is added here.
                request.setHeader("Authorization", token)
            }
        })
    }

    // These writes happen after NetConfig.initialize returns, so a failure during initialization
    // leaves GlobalStore unchanged.
    GlobalStore.remoteDatabaseAddress.value = host
    GlobalStore.remoteToken.value = token
}

/**
 * Loads the saved connection settings into GlobalStore and the optional Compose states, then
 * reports whether the selected mode has everything it needs. Remote mode needs an address, a token
 * and GroupName. Local mode needs an address and LocalGroupName. Any other type string fails.
 * Non-empty values are copied even when they belong to the mode that is not selected.
 */
suspend fun checkRequiredSettings(
    preferencesManager: PreferencesManager,
    groupName: MutableState<String> = mutableStateOf(""),
    databaseType: MutableState<String> = mutableStateOf(""),
    remoteDatabaseAddress: MutableState<String> = mutableStateOf(""),
    remoteToken: MutableState<String> = mutableStateOf(""),
    localDatabaseAddress: MutableState<String> = mutableStateOf(""),
): Boolean {
    val groupNameValue = preferencesManager.getString(PreferencesKeys.GroupName.value)
    val localGroupNameValue = preferencesManager.getString(PreferencesKeys.LocalGroupName.value)
    val databaseTypeValue = preferencesManager.getString(PreferencesKeys.DatabaseType.value)
    val remoteTokenValue = preferencesManager.getString(PreferencesKeys.RemoteToken.value)
    val remoteDatabaseAddressValue = preferencesManager.getString(PreferencesKeys.RemoteDatabaseAddress.value)
    val localDatabaseAddressValue = preferencesManager.getString(PreferencesKeys.LocalDatabaseAddress.value)

    var flag = true

    // A missing preference keeps the type already in GlobalStore, while isRemote and isLocal below
    // use only the stored value. With no saved type both are false, and the function returns
    // false.
    GlobalStore.databaseType.value = databaseTypeValue ?: GlobalStore.databaseType.value

    val isRemote = databaseTypeValue == DatabaseType.Remote.value
    val isLocal = databaseTypeValue == DatabaseType.Local.value

    if (!remoteDatabaseAddressValue.isNullOrEmpty()) {
        remoteDatabaseAddress.value = remoteDatabaseAddressValue
        GlobalStore.remoteDatabaseAddress.value = remoteDatabaseAddressValue
    }
    if (!remoteTokenValue.isNullOrEmpty()) {
        remoteToken.value = remoteTokenValue
        GlobalStore.remoteToken.value = remoteTokenValue
    }
    // Example: remote mode with an address but an empty token returns false and skips initNet,
    // though the address has already been copied above.
    if (remoteDatabaseAddressValue.isNullOrEmpty() || remoteTokenValue.isNullOrEmpty()) {
        if (isRemote) {
            flag = false
        }
    } else {
        // The network layer is only configured when remote mode is selected and both values are
        // present.
        if (isRemote) initNet(remoteDatabaseAddressValue, remoteTokenValue)
    }

    if (!localDatabaseAddressValue.isNullOrEmpty()) {
        localDatabaseAddress.value = localDatabaseAddressValue
        GlobalStore.localDatabaseAddress.value = localDatabaseAddressValue
    } else {
        // A missing local address only fails local mode; remote mode ignores it.
        if (isLocal) flag = false
    }

    if (isRemote) {
        databaseType.value = DatabaseType.Remote.value
    } else if (isLocal) {
        databaseType.value = DatabaseType.Local.value
    } else {
        // An unrecognised or missing type always fails, regardless of the other settings.
        flag = false
    }

    // Only the name belonging to the active mode is required. A remote setup with no
    // LocalGroupName passes this check.
    if (groupNameValue.isNullOrEmpty() && isRemote) {
        flag = false
    } else if (localGroupNameValue.isNullOrEmpty() && isLocal) {
        flag = false
    } else {
        // GlobalStore takes the local name in local mode and the remote name otherwise. The state
        // below takes the remote name in remote mode and the local name otherwise.
        GlobalStore.groupName.value = if (isLocal) localGroupNameValue ?: "" else groupNameValue ?: ""
        groupName.value = if (isRemote) groupNameValue ?: "" else localGroupNameValue ?: ""
    }

    return flag
}

/**
 * Turns an ISO string into "date time" text for display and returns "" if parsing fails. Strings
 * ending in Z are UTC instants converted to the device zone. Anything else is read as a local
 * date-time with no zone.
 */
fun formatDate(str: String): String {
    return try {
        val dt=if (str.endsWith("Z")) Instant.parse(str).toLocalDateTime(TimeZone.currentSystemDefault()) else LocalDateTime.parse(str)
        val time=dt.time
        val localDate=dt.date
        // Rebuilding the time from hour, minute and second drops fractions, so 14:05:09.500 prints
        // as 14:05:09.
        val localTime=LocalTime(time.hour, time.minute, time.second)
        localDate.toString()+" $localTime"
    } catch (e: Exception) {
        ""
    }
}

/**
 * Same Z rule as formatDate, but a bad string throws instead of returning a fallback.
 */
fun toLocal(str: String): LocalDateTime {
    return if (str.endsWith("Z")) Instant.parse(str).toLocalDateTime(TimeZone.currentSystemDefault()) else LocalDateTime.parse(str)
}

/**
 * The JvmName is needed because this extension and the function below would both compile to a
 * static toInstantTimestamp(String) and clash on the JVM.
 */
@JvmName("toInstantTimestampOf")
fun String.toInstantTimestamp(): Long = toInstantTimestamp(this)

/**
 * Returns Unix epoch seconds, reading unzoned strings in the device zone, and returns 0 for
 * anything unparsable.
 */
fun toInstantTimestamp(str: String): Long {
    return try {
        if (str.endsWith("Z")) Instant.parse(str).epochSeconds else LocalDateTime.parse(str).toInstant(
            TimeZone.currentSystemDefault()).epochSeconds
    } catch (e: Exception) {
        0L
    }
}

/**
 * Sorts by the key from fn, ascending when increase is true and descending otherwise. Descending
 * is done by swapping the arguments rather than reversing, so equal keys keep their original order
 * in both directions, since sortedWith is stable.
 */
inline fun <T, R : Comparable<R>> increaseOrDescending(
    list: List<T>,
    increase: Boolean,
    crossinline fn: (T) -> R
): List<T> =
    if (increase) list.sortedWith { a, b -> compareValues(fn(a), fn(b)) } else list.sortedWith { a, b -> compareValues(fn(b), fn(a)) }

/**
 * Keeps at most two decimals and drops trailing zeros: 3.10 becomes "3.1" and 5.0 becomes "5".
 * The separator is always ".", whatever the device locale, so the text parses back as a Double.
 */
fun priceFormat(price: Double): String = DecimalFormat("#.##", DecimalFormatSymbols(Locale.ROOT)).format(price)

/**
 * Same JVM signature clash as toInstantTimestamp: the JvmName keeps the extension apart from
 * priceFormatNumber(Double).
 */
@JvmName("priceFormatNumberOf")
fun Double.priceFormatNumber(): Number = priceFormatNumber(this)

/**
 * Uses the priceFormat rules, then returns a Double if a fraction remains and an Int otherwise:
 * 3.10 gives 3.1 as a Double, and 5.0 gives 5 as an Int. Whole results outside the Int range make
 * toInt throw.
 */
fun priceFormatNumber(price: Double): Number {
    val formatted = DecimalFormat("#.##", DecimalFormatSymbols(Locale.ROOT)).format(price)
    return if (formatted.contains('.')) formatted.toDouble() else formatted.toInt()
}

/**
 * True only when every predicate accepts the item. With no predicates, all() on an empty array
 * gives true.
 */
inline fun <T> filterRule(item: T, vararg fns: (T) -> Boolean) = fns.all { it(item) }

/**
 * Checks whether the source timestamp falls inside a filter window made of optional date and time
 * bounds, where an empty string means no bound. How the bounds are combined depends on how many
 * are empty. Dates are ISO dates and times are HH:MM.
 */
fun timeCheck(
    source: String,
    startDate: String,
    endDate: String,
    startTime: String,
    endTime: String,
): Boolean {
    val dateTime = toLocal(source)
    val time = dateTime.time
    val date = dateTime.date
    val emptyCount = listOf(
        startDate,
        endDate,
        startTime,
        endTime
    ).count { it.isEmpty() }

    // No bounds at all: every timestamp matches.
    if (emptyCount == 4) return true

    // A single bound compares only its own part. Example: only startTime "09:00" matches any day
    // at 09:00 or later.
    if (emptyCount == 3) {
        return when {
            startDate.isNotEmpty() -> date >= LocalDate.parse(startDate)
            endDate.isNotEmpty() -> date <= LocalDate.parse(endDate)
            startTime.isNotEmpty() -> time >= LocalTime.parse(
                startTime
            )

            else -> time <= LocalTime.parse(endTime)
        }
    }

    // With two bounds, a start date and time or an end date and time form one date-time limit. Two
    // times form a daily window, and two dates form a date range. Mixed pairs such as startDate
    // with endTime fall to fullCompare.
    if (emptyCount == 2) {
        return when {
            endDate.isEmpty() && endTime.isEmpty() -> dateTime >= LocalDateTime.parse(
                "${startDate}T${startTime}"
            )

            startDate.isEmpty() && startTime.isEmpty() -> dateTime <= LocalDateTime.parse(
                "${endDate}T${endTime}"
            )

            startDate.isEmpty() && endDate.isEmpty() -> time >= LocalTime.parse(startTime) && time <= LocalTime.parse(
                endTime
            )

            startTime.isEmpty() && endTime.isEmpty() -> date >= LocalDate.parse(
                startDate
            ) && date <= LocalDate.parse(endDate)

            else -> fullCompare(
                startDate,
                endDate,
                startTime,
                endTime,
                dateTime
            )
        }
    }

    // One or no empty bound is handled by fullCompare.
    return fullCompare(
        startDate,
        endDate,
        startTime,
        endTime,
        dateTime
    )
}

/**
 * Builds one continuous interval from the bounds and tests whether dateTime lies inside it, ends
 * included. A missing date is copied from the other date, a missing start time becomes 00:00 and a
 * missing end time 23:59. Example: only startDate D and endTime 18:30 give D 00:00:00 to D
 * 18:30:00.
 */
private fun fullCompare(
    saleStartDate: String,
    saleEndDate: String,
    dailySaleStartTime: String,
    dailySaleEndTime: String,
    dateTime: LocalDateTime,
): Boolean {
    val startDate = saleStartDate.ifEmpty { saleEndDate }
    val endDate = saleEndDate.ifEmpty { saleStartDate }
    // ":00" is appended, so the time strings must be HH:MM; a value that already has seconds would
    // fail to parse and throw.
    val startTime = LocalTime.parse("${dailySaleStartTime.ifEmpty { "00:00" }}:00")
    val endTime = LocalTime.parse("${dailySaleEndTime.ifEmpty { "23:59" }}:00")
    val start = LocalDateTime.parse("${startDate}T${startTime}")
    val end = LocalDateTime.parse("${endDate}T${endTime}")
    return dateTime >= start && dateTime <= end
}

/**
 * Tells a form whether the entered bounds are reversed. It returns [dates reversed, times
 * reversed], and times are only compared when both dates are set and equal.
 */
fun checkTimeToSwitch(
    startDate: String,
    endDate: String,
    startTime: String,
    endTime: String
): Array<Boolean> {
    var shouldSwitchDate = false
    var shouldSwitchTime = false

    if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
        val parsedEndDate = LocalDate.parse(endDate)
        val parsedStartDate = LocalDate.parse(startDate)
        // Example: start date D+1 with end date D sets the first flag only. Equal dates with a
        // start time of 18:00 and an end time of 09:00 set the second.
        if (parsedEndDate < parsedStartDate) {
            shouldSwitchDate = true
        } else if (startTime.isNotEmpty() && endTime.isNotEmpty() && parsedEndDate == parsedStartDate) {
            val parsedEndTime = LocalTime.parse(endTime)
            val parsedStartTime = LocalTime.parse(startTime)
            if (parsedStartTime > parsedEndTime) {
                shouldSwitchTime = true
            }
        }
    }

    return arrayOf(shouldSwitchDate, shouldSwitchTime)
}

/**
 * Stock left after subtracting the number field of every ticket good, floored at zero: stock 10
 * with goods of 4 and 8 gives 0, not -2.
 */
fun calculateStorage(
    stock: Int,
    ticketGoods: List<TicketGood>
): Int {
    val sumNumber = ticketGoods.sumOf { it.number }
    val remaining = stock - sumNumber

    return remaining.coerceAtLeast(0)
}

fun openUrl(context: Context, url: String) {
    // Any failure to start the activity, including the case where no app handles the URL, is
    // caught and shown as a short toast instead of crashing.
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.setData(Uri.parse(url))
        context.startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(context, "手机未安装浏览器", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Loads the optional toggles into GlobalStore and, when no layout has ever been saved, stores the
 * default layout.
 */
suspend fun initOptionalSettings(context: Context) {
    val preferences = PreferencesManager(context)
    val printWhenCreatingTicketValue =
        preferences.getString(PreferencesKeys.PrintWhenCreatingTicket.value)
    val enableBlueToothValue = preferences.getString(PreferencesKeys.EnableBlueTooth.value)
    val switchLayoutValue = preferences.getString(PreferencesKeys.SwitchLayout.value)

    // Only the exact string "true" enables a toggle; a missing or other value means off.
    GlobalStore.enableBlueTooth.value = enableBlueToothValue == "true"
    GlobalStore.printWhenCreatingTicket.value = printWhenCreatingTicketValue == "true"

    // Only an absent key is filled. An empty saved string counts as a choice and is kept.
    if (switchLayoutValue == null) {
        preferences.editString(PreferencesKeys.SwitchLayout.value, GlobalStore.defaultLayout.value)
    }
}

/**
 * The first argument is the dark-mode colour; the check follows the system setting at composition
 * time.
 */
@Composable
fun smartTheme(dark: Color, light: Color): Color {
    return if (isSystemInDarkTheme()) {
        dark
    } else {
        light
    }
}

/** The receiver form of [smartTheme]: `a.smartTheme(b)` is `smartTheme(a, b)`. */
@Composable
@JvmName("smartThemeOf")
fun Color.smartTheme(light: Color): Color = smartTheme(this, light)

// 生成入库二维码图片
fun generateInboundQrCodeBitmap(goodId: String, goodName: String): Bitmap? {
    Log.d("QrCodeGenerate", "开始生成入库二维码: goodId=$goodId, goodName=$goodName")

    // Draws an image 740 px wide: the good name in bold, the title below it, then a 700 px QR code
    // encoding only goodId. The function returns null instead of throwing when encoding or drawing
    // fails.
    return try {
        // 尺寸
        val qrSize = 700       // 二维码尺寸
        val padding = 20       // 边距
        val textMargin = 20    // 文字与二维码间距

        // 生成二维码
        val encoder = BarcodeEncoder()
        // UTF-8 lets non-ASCII IDs be encoded. MARGIN is the quiet zone, measured in QR modules,
        // inside the 700 px square.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to Charsets.UTF_8,
            EncodeHintType.MARGIN to 2
        )

        val qrCodeBitmap = encoder.encodeBitmap(
            goodId,
            BarcodeFormat.QR_CODE,
            qrSize,
            qrSize,
            hints
        )

        // 设置文字画笔
        val goodNamePaint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 60f
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        val titlePaint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 45f
            typeface = Typeface.DEFAULT
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        // getTextBounds measures the tight ink box of each string, and those heights are used as
        // line heights for the layout below.
        val goodNameBound = Rect().apply { goodNamePaint.getTextBounds(goodName, 0, goodName.length, this) }
        val titleBound = Rect().apply { titlePaint.getTextBounds("入库二维码", 0, "入库二维码".length, this) }
        val textHeight = titleBound.height() + goodNameBound.height()

        // 计算总高度：上边距 + 文字高度 + 文字边距 + 二维码高度 + 下边距
        val totalHeight = textHeight + qrSize + padding * 4 + textMargin

        // 创建合并后的位图
        val resultBitmap = Bitmap.createBitmap(qrSize + padding * 2, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)

        // 绘制白色背景
        canvas.drawColor(android.graphics.Color.WHITE)

        // 计算文字位置（在二维码上方，居中）
        val textX = (qrSize + padding * 2) / 2f // 水平居中
        // Baselines sit at the bottom of each measured box: the name at 20 + name height, and the
        // title 20 px further down plus the title height.
        val goodNameY = padding + goodNameBound.height().toFloat() // 商品名称文字基线
        val titleY = goodNameY + textMargin + titleBound.height() // 入库二维码文字基线

        // 绘制商品名称
        canvas.drawText(goodName, textX, goodNameY, goodNamePaint)
        // 绘制入库二维码
        canvas.drawText("入库二维码", textX, titleY, titlePaint)

        // 计算二维码位置（在文字下方，水平居中）
        val qrX = padding.toFloat()
        // With T the two text heights combined, the title ends at T + 40 and the QR code starts at
        // T + 80. It ends at T + 780, leaving exactly the 20 px bottom margin in the total height
        // of T + 800.
        val qrY = (textHeight + padding * 3 + textMargin).toFloat()

        // 绘制二维码
        canvas.drawBitmap(qrCodeBitmap, qrX, qrY, null)

        Log.d("QrCodeGenerate", "二维码生成成功")
        resultBitmap
    } catch (e: Exception) {
        Log.e("QrCodeGenerate", "生成入库二维码失败: ${e.message}", e)
        null
    }
}

// 生成入库条码图片
fun generateInboundBarCodeBitmap(goodId: String, goodName: String): Bitmap? {
    Log.d("BarCodeGenerate", "开始生成入库条码: goodId=$goodId, goodName=$goodName")

    // Same layout as the QR image, but with a 800×200 barcode, the raw goodId drawn under it in a
    // smaller font, and an image 840 px wide. On failure the function logs the error and returns
    // null.
    return try {
        // 尺寸
        val barcodeWidth = 800     // 条码宽度
        val barcodeHeight = 200    // 条码高度
        val padding = 20          // 边距
        val textMargin = 20       // 文字与条码间距

        // 条码格式: EAN-13 only for 13 digits that end in their check digit (weights 1,3,1,3...,
        // sum a multiple of 10); any other ID, longer ones included, goes whole into CODE_128
        val barcodeFormat = if (goodId.length == 13 && goodId.all { it.isDigit() } &&
            goodId.mapIndexed { i, c -> (c - '0') * (if (i % 2 == 0) 1 else 3) }.sum() % 10 == 0) {
            BarcodeFormat.EAN_13
        } else {
            BarcodeFormat.CODE_128
        }

        // 条码内容
        val barcodeContent = goodId

        // 生成条码
        val encoder = BarcodeEncoder()
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to Charsets.UTF_8,
            EncodeHintType.MARGIN to 1
        )

        // MARGIN is the quiet zone, passed to the encoder with the 800×200 size.
        val barCodeBitmap = encoder.encodeBitmap(
            barcodeContent,
            barcodeFormat,
            barcodeWidth,
            barcodeHeight,
            hints
        )

        // 设置文字画笔
        val goodNamePaint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 60f  // 较大字体
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        val titlePaint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 45f
            typeface = Typeface.DEFAULT
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        val contentPaint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 35f  // 较小字体
            typeface = Typeface.DEFAULT
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        // 计算文字尺寸
        val goodNameBound = Rect().apply { goodNamePaint.getTextBounds(goodName, 0, goodName.length, this) }
        val titleBound = Rect().apply { titlePaint.getTextBounds("入库条码", 0, "入库条码".length, this) }
        val contentBound = Rect().apply { contentPaint.getTextBounds(barcodeContent, 0, barcodeContent.length, this) }

        // 计算总高度
        val textHeight = titleBound.height() + goodNameBound.height() + contentBound.height()
        // With T the three text heights combined, the total height is T + 330.
        val totalHeight = padding * 4 + textHeight + textMargin * 2 + barcodeHeight + 10

        // 创建合并后的位图
        val contentWidth = max(barcodeWidth, 600)
        // contentWidth is 800 here, since the barcode is wider than 600, so the image is 840 px
        // wide.
        val resultWidth = contentWidth + padding * 2
        val resultBitmap = Bitmap.createBitmap(resultWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)

        // 绘制白色背景
        canvas.drawColor(android.graphics.Color.WHITE)

        // 计算文字位置（居中）
        val textX = resultWidth / 2f
        val goodNameY = padding + goodNameBound.height().toFloat()
        val titleY = goodNameY + textMargin + titleBound.height()

        // 绘制文字
        canvas.drawText(goodName, textX, goodNameY, goodNamePaint)
        canvas.drawText("入库条码", textX, titleY, titlePaint)

        // 计算条码位置（水平居中）
        val barCodeX = (contentWidth - (barcodeWidth - padding * 2)) / 2f
        // barCodeX works out to (800 − 760) / 2 = 20, so the 800 px barcode spans 20 to 820 and is
        // centred in 840. The caption baseline below is placed 210 px plus its own height under
        // the barcode's top edge.
        val barCodeY = titleY + textMargin

        // 绘制条码
        canvas.drawBitmap(barCodeBitmap, barCodeX, barCodeY, null)

        // 绘制条码内容（在条码下方，居中）
        canvas.drawText(barcodeContent, textX, barCodeY + (contentBound.height() + barcodeHeight + 10f), contentPaint)

        Log.d("BarCodeGenerate", "条码生成成功，格式: $barcodeFormat")
        resultBitmap
    } catch (e: Exception) {
        Log.e("BarCodeGenerate", "生成入库条码失败: ${e.message}", e)
        null
    }
}

// 保存图片到相册
fun saveQrCodeToGallery(context: Context, bitmap: Bitmap, fileName: String): Boolean {
    Log.d("SaveImage", "开始保存图片: $fileName")

    // Writes the bitmap as a PNG named fileName.png into Pictures/ComiExhibitionHelper and reports
    // the outcome by a toast and the return value. Every exception is caught and returns false.
    try {
        val displayName = "$fileName.png"
        val barcodeSavedMessage="条码已保存到相册"

        // Below API 29 the file is written straight to public storage, which needs storage
        // permission; from API 29 on, a MediaStore entry is created instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Android 9 以下使用传统方式
            Log.d("SaveImage", "使用传统文件保存方式")

            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val comiDir = File(picturesDir, "ComiExhibitionHelper")
            if (!comiDir.exists()) {
                comiDir.mkdirs()
            }

            val file = File(comiDir, displayName)
            val fos = FileOutputStream(file)
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()

            // 通知系统更新媒体库
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                arrayOf("image/png"),
                null
            )

            Log.d("SaveImage", "传统方式保存成功: $displayName")

            // The barcode message is shown when fileName contains the same word as the barcode
            // toast; any other name gets the QR message.
            Toast.makeText(context, if(!fileName.contains("条码")) "二维码已保存到相册" else barcodeSavedMessage, Toast.LENGTH_SHORT).show()
            return true

        } else {
            // Android 10+ 使用 MediaStore API
            Log.d("SaveImage", "使用Android 10+的MediaStore API")

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // RELATIVE_PATH puts the image in the same folder the older path uses.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ComiExhibitionHelper")
            }

            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )

            // insert returns null when the provider refuses the row, and that is reported as a
            // failure.
            if (uri == null) {
                Log.e("SaveImage", "无法创建MediaStore URI")
                Toast.makeText(context, "保存失败：无法创建文件", Toast.LENGTH_SHORT).show()
                return false
            }

            // use closes the stream after compressing, which finishes the write to the MediaStore
            // entry.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                Log.d("SaveImage", "图片保存成功: $displayName")
            }

            Toast.makeText(context, if(!fileName.contains("条码")) "二维码已保存到相册" else barcodeSavedMessage, Toast.LENGTH_SHORT).show()
            return true
        }
    } catch (e: Exception) {
        Log.e("SaveImage", "保存图片失败: ${e.message}", e)
        Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        return false
    }
}

// 保存图片到存储
fun saveImageToAppStorage(context: Context, uri: Uri): String {
    // Copies the picked image's bytes unchanged into the app's private files directory and returns
    // the new absolute path, or "" if an exception is thrown.
    return try {
        //  ContentResolver 读取图片
        val inputStream = context.contentResolver.openInputStream(uri)
        // The name is made unique by the current millisecond. The .jpg extension is fixed and does
        // not reflect the source format.
        val fileName = "good_${System.currentTimeMillis()}.jpg"
        val file = File(context.filesDir, fileName)

        Log.d("ImageSave", "开始保存图片: $fileName")
        Log.d("ImageSave", "目标文件路径: ${file.absolutePath}")

        // 复制图片文件
        inputStream?.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }

        Log.d("ImageSave", "图片保存成功: ${file.absolutePath}")
        Log.d("ImageSave", "文件大小: ${file.length()} bytes")
        Log.d("ImageSave", "文件是否存在: ${file.exists()}")

        file.absolutePath
    } catch (e: Exception) {
        Log.e("ImageSave", "保存图片失败", e)
        ""
    }
}

// 获取图片文件
fun getImageFile(context: Context, imagePath: String): File? {
    // Returns the File only if something exists at the path; an empty path does not exist, so it
    // yields null.
    return try {
        val file = File(imagePath)
        if (file.exists()) file else null
    } catch (e: Exception) {
        null
    }
}
