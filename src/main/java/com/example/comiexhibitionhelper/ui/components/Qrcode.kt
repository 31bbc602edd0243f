/*
 * Turns app data into QR code bitmaps and lays them out as centered Compose cards. Qrcode,
 * StateQrcode, SyncGoodQrcode and GoodInboundQrcode each serialize a payload to JSON with
 * kotlinx.serialization and encode it with ZXing's BarcodeEncoder as a 700x700 QR code, using
 * UTF-8 and a margin of 2. If encoding throws, they log under the tag "qrcode" and return without
 * drawing anything. Qrcode and StateQrcode add a prefix from GlobalStore.getQrcodePrefix to the id
 * and pass the bitmap to QrcodeSet. The other two build their own similar layouts.
 */
package com.example.comiexhibitionhelper.ui.components

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.QrcodeType
import com.example.comiexhibitionhelper.data.model.SnapshotData
import com.example.comiexhibitionhelper.data.model.SnapshotDataState
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.service.formatDate
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlin.text.Charsets
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Because T is reified, Json.encodeToString can pick the serializer for the caller's concrete
 * type, which requires the function to be inline. It returns the bitmap, or null after logging if
 * serialization or QR encoding throws, for example when the JSON is too long for one QR code.
 */
inline fun <reified T> getBitmap(encodeValue : T) : Bitmap? {
    try {
        //编码
        val hints = mutableMapOf<EncodeHintType, Any?>()
        // UTF-8 keeps non-ASCII text in the JSON, such as Chinese names, intact in the code.
        hints[EncodeHintType.CHARACTER_SET] = Charsets.UTF_8
        // The margin is the quiet-zone width in QR modules, passed to ZXing together with the
        // fixed 700px size.
        hints[EncodeHintType.MARGIN] = 2//二维码边距
        val barcodeEncoder = BarcodeEncoder()
        val bitmap = barcodeEncoder.encodeBitmap(
            Json.encodeToString(encodeValue),
            BarcodeFormat.QR_CODE,
            700, 700, hints)
        return bitmap
    }catch (e:Exception){
        Log.e("qrcode", e.message ?: "qrcode generate error")
    }
    return null
}

/**
 * Shared card layout used by Qrcode and StateQrcode. It stacks the id line, the date from
 * formatDate, the caller's content slot, the bordered QR image and a centered group name. When
 * content is omitted it defaults to qrcodeEmptyColumnContent.
 */
@Composable
fun QrcodeSet(
  strId : String,
  createTime : String,
  bitmap: Bitmap,
  content: @Composable ColumnScope.() -> Unit = qrcodeEmptyColumnContent
) {
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
      ) {
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          //标题
          Text(
            text = "单据ID: ${strId}",
            style = MaterialTheme.typography.titleLarge
          )
          Text(
            text = formatDate(createTime),
            style = MaterialTheme.typography.titleLarge
          )

          // Caller lines go between the date and the image, for example the red notice from
          // StateQrcode.
          content()

          //二维码
          Image(
            bitmap = bitmap.asImageBitmap(), contentDescription = "content description",
            modifier = Modifier
              .padding(top = 12.dp)
              .border(1.dp, Color.LightGray, RoundedCornerShape(4.dp))
          )
        }
      }
      //公司名

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
      ) {
        // The group name is read from GlobalStore at composition time and centered across the full
        // width below the QR block.
        Text(
          text = GlobalStore.groupName.value,
          fontSize = 5.em,
          fontWeight = FontWeight.Bold
        )
      }


    }
  }
}

/**
 * 用于生成一个二维码图片
 *
 * @param id           二维码对应的单据 id，会加上前缀后编码
 * @param createTime   创建二维码的时间，用于显示在图片上
 * @param list         需要编码进二维码的内容
 * @param extra        附带信息，一同编码进二维码
 * @param isBlind      是否为盲商品二维码，决定 id 的前缀
 */
@Composable
fun Qrcode(
  id : String,
  createTime: String,
  list: List<Array<String>>,
  extra : String? = null,
  isBlind : Boolean = true
) {
  // The prefixed id_ is both encoded and printed, so the scanned value matches the visible id.
  // isBlind only chooses the prefix, and it defaults to true here.
  val id_ = GlobalStore.getQrcodePrefix(isBlind) + id
  // The whole snapshot, with id_, createTime, every row of list and the optional extra, is encoded
  // into one code. Long lists can exceed QR capacity, which makes encoding throw.
  val snapshotData = SnapshotData(id_, createTime, list, extra)
  var bitmap: Bitmap? = null
  try {
    //编码
    val hints = mutableMapOf<EncodeHintType, Any?>()
    hints[EncodeHintType.CHARACTER_SET] = Charsets.UTF_8
    hints[EncodeHintType.MARGIN] = 2//二维码边距
    val barcodeEncoder = BarcodeEncoder()
    bitmap = barcodeEncoder.encodeBitmap(
      Json.encodeToString(snapshotData),
      BarcodeFormat.QR_CODE,
      700, 700, hints)
  }catch (e:Exception){
    Log.e("qrcode", e.message ?: "qrcode generate error")
  }

  // bitmap is still null only if the try block threw. In that case the composable emits nothing.
  if(bitmap==null) return

  QrcodeSet(
    strId = id_,
    createTime = createTime,
    bitmap = bitmap,
  )
}

@Composable
fun StateQrcode(
  id: String,
  createTime: String,
  state: String,
  isBlind: Boolean = false
){
  // isBlind defaults to false here, unlike in Qrcode, so callers that omit it get the other
  // prefix.
  val id_ = GlobalStore.getQrcodePrefix(isBlind) + id
  // Only id_, state and the QrcodeType.State value are encoded. createTime is displayed on the
  // card but is not part of the payload.
  val data = SnapshotDataState(id_, state, QrcodeType.State.value)
  var bitmap: Bitmap?

  try {
    //编码
    val hints = mutableMapOf<EncodeHintType, Any?>()
    hints[EncodeHintType.CHARACTER_SET] = Charsets.UTF_8
    hints[EncodeHintType.MARGIN] = 2//二维码边距
    val barcodeEncoder = BarcodeEncoder()
    bitmap = barcodeEncoder.encodeBitmap(
      Json.encodeToString(data),
      BarcodeFormat.QR_CODE,
      700, 700, hints)
  }catch (e:Exception){
    Log.e("qrcode", e.message ?: "qrcode generate error")
    bitmap = null
  }
  if (bitmap == null){
    return
  }

  // The red notice in the content slot is shown whatever isBlind is.
  QrcodeSet(
    strId = id_,
    createTime = createTime,
    bitmap = bitmap,
    content = {
      //盲商品二维码提示语
      Text(
        text = "盲商品二维码，请盖红章",
        color = Color.Red,
        style = MaterialTheme.typography.titleMedium
      )
    }
  )
}

/**
 * The whole syncGoods list is encoded as a JSON array without any prefix or date. An empty list
 * encodes as [], which still produces a valid code.
 */
@Composable
fun SyncGoodQrcode(syncGoods: List<SyncGood>){

  var bitmap: Bitmap?
  try {
    //编码
    val hints = mutableMapOf<EncodeHintType, Any?>()
    hints[EncodeHintType.CHARACTER_SET] = Charsets.UTF_8
    hints[EncodeHintType.MARGIN] = 2//二维码边距
    val barcodeEncoder = BarcodeEncoder()
    bitmap = barcodeEncoder.encodeBitmap(
      Json.encodeToString(syncGoods),
      BarcodeFormat.QR_CODE,
      700, 700, hints)
  }catch (e:Exception){
    Log.e("qrcode", e.message ?: "qrcode generate error")
    bitmap = null
  }
  if (bitmap == null){
    return
  }

  // Same centered structure as QrcodeSet, but with only a fixed title above the image and no id,
  // date or group name.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
      ) {
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          //标题
          Text(
            text = "商品同步",
            style = MaterialTheme.typography.titleLarge
          )

          //二维码
          Image(
            bitmap = bitmap.asImageBitmap(), contentDescription = "content description",
            modifier = Modifier
              .padding(top = 12.dp)
              .border(1.dp, Color.LightGray, RoundedCornerShape(4.dp))
          )
        }
      }
    }
  }
}

/**
 * Only goodId is encoded. goodName is for display only.
 */
@Composable
fun GoodInboundQrcode(
  goodId: String,
  goodName: String,
){

  var bitmap: Bitmap?
  try {
    //编码
    val hints = mutableMapOf<EncodeHintType, Any?>()
    hints[EncodeHintType.CHARACTER_SET] = Charsets.UTF_8
    hints[EncodeHintType.MARGIN] = 2//二维码边距
    val barcodeEncoder = BarcodeEncoder()
    bitmap = barcodeEncoder.encodeBitmap(
      Json.encodeToString(goodId),
      BarcodeFormat.QR_CODE,
      700, 700, hints)
  }catch (e:Exception){
    Log.e("qrcode", e.message ?: "qrcode generate error")
    bitmap = null
  }
  if (bitmap == null){
    return
  }

  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
      ) {
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          //标题
          Text(
            text = goodName,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(bottom = 8.dp)
          )

          // The bottom padding on this label sets the image's spacing, so the image here has no
          // top padding of its own.
          Text(
            text = "入库二维码",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 12.dp)
          )

          //二维码
          Image(
            bitmap = bitmap.asImageBitmap(), contentDescription = "content description",
            modifier = Modifier.border(1.dp, Color.LightGray, RoundedCornerShape(4.dp))
          )
        }
      }
    }
  }

}
