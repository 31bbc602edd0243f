package com.example.comiexhibitionhelper.ui.components

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.service.getImageFile
import com.example.comiexhibitionhelper.service.saveImageToAppStorage

/**
 * The goods form's picture: a preview of the chosen image with a button to pick one from the
 * gallery and one to clear it. A picked image is copied into the app's own files and its absolute
 * path goes to onImageSelected; clearing hands over "". A path whose file is gone shows the
 * placeholder.
 */
@Composable
fun GoodImageUploadSection(
  selectedImageFileName: String?,
  onImageSelected: (String) -> Unit,
) {
  val context = LocalContext.current
  // Copying happens at once in the result callback, so the stored path points into app storage,
  // not at the picked content URI.
  val launcher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.GetContent(),
    onResult = { uri: Uri? ->
      // A picker closed without a choice gives null and changes nothing.
      if (uri != null) {
        val path = saveImageToAppStorage(context, uri)
        // An empty path from saveImageToAppStorage counts as a failed copy; only a toast shows and
        // the current image is kept.
        if (path.isNotEmpty()) onImageSelected(path)
        else Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show()
      }
    }
  )
  // An empty name is the cleared state and is treated like null.
  val imageFile = selectedImageFileName?.takeIf { it.isNotEmpty() }?.let { getImageFile(context, it) }

  Text("图片", modifier = Modifier.padding(top = 4.dp))
  Row(
    modifier = Modifier.padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    GoodImage(imageFile?.absolutePath, size = 80.dp, modifier = Modifier.padding(end = 12.dp))
    Column {
      OutlinedButton(onClick = { launcher.launch("image/*") }, shape = RoundedCornerShape(4.dp)) {
        // The label follows imageFile, but the remove button follows the name, so a name with no
        // resolvable file reads "选择图片" and still offers removal.
        Text(if (imageFile == null) "选择图片" else "更换图片")
      }
      if (!selectedImageFileName.isNullOrEmpty()) {
        TextButton(onClick = { onImageSelected("") }) { Text("移除图片") }
      }
    }
  }
}
