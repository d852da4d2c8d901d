/*
 * Turns each attach choice into a picker or camera round trip and sends what comes back. The menu
 * items only dismiss the dialog and launch a launcher. The launcher callbacks hand media and files
 * to Uploads.start with a progress-taking block, while contacts and locations are sent in the
 * given scope. The camera path runs in order: the item sets video, the permission result creates a
 * cache file and stores its FileProvider uri in captureUri, and the capture result reads
 * captureUri back. UploadProgress shows a chat's progress from Uploads.active, and currentLocation
 * wraps the platform's callback location APIs in one suspend call.
 */
package com.tallenia.talk.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.tallenia.talk.data.Uploads
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The attach sheet and its pickers. Stays composed while [show] is false, so a picker's result comes back to it;
 * uploads run in [Uploads], other sends in the chat's [scope].
 */
@Composable
fun ChatAttachSheet(chatId: String, show: Boolean, onDismiss: () -> Unit, scope: CoroutineScope) {
    val t = I18n.current
    val ctx = LocalContext.current
    // Kept across the capture round trip because TakePicture and CaptureVideo return only a
    // success flag, not the uri.
    var captureUri by remember { mutableStateOf<Uri?>(null) }
    // Set by the menu item before the permission request. It picks the file extension and which
    // capture launcher runs.
    var video by remember { mutableStateOf(false) }
    var askLocation by remember { mutableStateOf(false) }
    // An empty list means the picker closed without a choice, so nothing is uploaded.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) Uploads.start(chatId) { p -> chatScreenPicker(uris, chatId, p) }
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = captureUri
        // Uploads only on success; a cancelled capture sends nothing.
        if (ok && uri != null) Uploads.start(chatId) { p -> chatScreenPhotoCamera(chatId, uri, p) }
    }
    val movie = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val uri = captureUri
        if (ok && uri != null) Uploads.start(chatId) { p -> chatScreenVideoCamera(chatId, uri, p) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // A timestamp in the name gives each capture its own file in the cache directory.
            val file = File(ctx.cacheDir, "camera_${System.currentTimeMillis()}.${if (video) "mp4" else "jpg"}")
            // The authority must match a FileProvider declared as the package name plus .files, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file).also { captureUri = it }
            if (video) movie.launch(uri) else photo.launch(uri)
        }
    }
    val viewOnce = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) Uploads.start(chatId) { p -> chatScreenViewOncePicker(chatId, uri, p) }
    }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) Uploads.start(chatId) { p -> sendFiles(uris, ctx, chatId, p) }
    }
    // Picking from Phone.CONTENT_URI returns a phone row, so its name and number columns can be
    // queried directly. Only the first row is used, and use closes the cursor.
    val contact = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.data?.let { uri ->
            ctx.contentResolver.query(uri, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // The columns follow the projection order: 0 is the display name and 1 is the
                    // number.
                    val (name, phone) = c.getString(0) to c.getString(1)
                    scope.launch { sendContactCard(chatId, name, phone, ctx) }
                }
            }
        }
    }
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch {
            toast(ctx, t.gettingLocation)
            // A null location ends with the locationOff toast instead of a send.
            currentLocation(ctx)?.let { (lat, lng) -> SendLocationJob(chatId, lat, lng, ctx).invoke() } ?: toast(ctx, t.locationOff)
        }
    }

    // There is no confirm button: the menu rows are the only actions, and each one dismisses the
    // dialog.
    if (show) AlertDialog(onDismiss, confirmButton = {}, title = { Text(t.attach) }, text = {
        Column {
            // Dismisses first, then launches. The sheet stays composed, so the launcher is still
            // there to take the result.
            fun pick(block: () -> Unit): () -> Unit = { onDismiss(); block() }
            DuotoneMenuItem(Icons.Filled.Photo, Icons.Outlined.Photo, DuoHue.CAMERA, t.attachPhoto, pick {
                gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            })
            DuotoneMenuItem(Icons.Filled.PhotoCamera, Icons.Outlined.PhotoCamera, DuoHue.CAMERA, t.camera, pick {
                // The photo and video items share the camera label. They differ only in the video
                // flag, which the permission callback reads later.
                video = false; camera.launch(Manifest.permission.CAMERA)
            })
            DuotoneMenuItem(Icons.Filled.Videocam, Icons.Outlined.Videocam, DuoHue.VIDEO, t.camera, pick {
                video = true; camera.launch(Manifest.permission.CAMERA)
            })
            DuotoneMenuItem(Icons.Filled.Visibility, Icons.Outlined.Visibility, DuoHue.VIDEO, t.viewOnce, pick {
                viewOnce.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            })
            DuotoneMenuItem(Icons.Filled.AttachFile, Icons.Outlined.AttachFile, DuoHue.VOICE, t.attachFile, pick {
                // Accepts any MIME type.
                files.launch(arrayOf("*/*"))
            })
            DuotoneMenuItem(Icons.Filled.LocationOn, Icons.Outlined.LocationOn, DuoHue.VOICE, t.attachLocation, pick {
                askLocation = true
            })
            DuotoneMenuItem(Icons.Filled.Person, Icons.Outlined.Person, DuoHue.VOICE, t.attachContact, pick {
                contact.launch(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI))
            })
        }
    })

    // Asks before requesting fine location. Only the send button goes on to the permission
    // launcher.
    if (askLocation) AlertDialog({ askLocation = false }, title = { Text(t.sendLocationQ) },
        confirmButton = { TextButton({ askLocation = false; location.launch(Manifest.permission.ACCESS_FINE_LOCATION) }) { Text(t.send) } },
        dismissButton = { TextButton({ askLocation = false }) { Text(t.cancel) } })
}

/** The running upload of [chatId] (Uploads.active) with its cancel. */
@Composable
fun UploadProgress(chatId: String) {
    val active by Uploads.active.collectAsState()
    active[chatId]?.let { p ->
        Row(Modifier.padding(12.dp, 4.dp, 4.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
            // Progress is a 0–100 value scaled to the indicator's 0–1 range, so 45 becomes 0.45. A
            // chat with no entry shows no row.
            LinearProgressIndicator({ p / 100f }, Modifier.weight(1f))
            IconButton({ Uploads.cancel(chatId) }) { Icon(Icons.Default.Close, I18n.current.cancel) }
        }
    }
}

/** The current location, or null when the platform has none: one continuation for both platform paths. */
@SuppressLint("MissingPermission")
suspend fun currentLocation(context: Context): Pair<Double, Double>? = suspendCancellableCoroutine { cont ->
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Uses GPS when it is enabled, otherwise the network provider.
    val provider = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
    // Android 11 (R) and later ask for a single current fix through getCurrentLocation. The
    // coroutine's cancellation handler is built from the same CancellationSignal that the request
    // uses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val signal = CancellationSignal()
        cont.invokeOnCancellation { it?.let(CancelSignal(signal)) }
        lm.getCurrentLocation(provider, signal, context.mainExecutor, LocationConsumer(cont))
    } else lm.getLastKnownLocation(provider)?.let { cont.resume(it.latitude to it.longitude, IgnoreCancellation) } ?: run {
        val listener = SingleLocationListener(cont, lm)
        cont.invokeOnCancellation { it?.let(RemoveLocationUpdates(lm, listener)) }
        lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    }
}
