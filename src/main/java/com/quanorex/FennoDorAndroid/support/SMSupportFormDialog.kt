/*
 * Shows a support contact form in a dialog and sends it through ZendeskSupportService. The
 * companion's show stores the app name, app id and optional icon in the fragment arguments, and
 * onCreateView reads them back to host the Compose form. The form's fields feed a canSubmit check
 * that gates the Send button. Picked files pass through readAttachment and maybeResizeImage into
 * attachmentsState, the one list shared by the picker callback, the attachments row and
 * submitForm. Send runs submitForm in the composition's coroutine scope, then shows a toast, and
 * closes the dialog only when the send succeeded.
 */
package com.quanorex.FennoDorAndroid.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import android.content.Context
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.quanorex.FennoDorAndroid.general.utils.NoRipple
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Meant to be created through show so the arguments are set; an instance without arguments reads
 * empty strings for both names and draws no icon.
 */
class SMSupportFormDialog : DialogFragment() {

    /**
     * displayName is the text shown in the picker, and zendeskValue is what submitForm passes on
     * as topicValue. HELP is a placeholder with no value: it is the starting choice, it is left
     * out of the dropdown, it is drawn greyed, and canSubmit stays false while it is selected.
     */
    enum class SupportTopic(val displayName: String, val zendeskValue: String?) {
        HELP("I need help with…", null),
        BUG("Report a Bug", "Bug"),
        FEATURE_REQUEST("Feature Request", "Feature request"),
        SUBSCRIPTION("Subscriptions & Payments", "Subscriptions and payments"),
    }

    // MutableList<Attachment> equivalent (Compose observes mutableStateListOf)
    private val attachmentsState = mutableStateListOf<Attachment>()

    /**
     * Registered in a property initializer so the launcher exists before the fragment is created.
     * It appends to attachmentsState from outside composition, and Compose redraws the attachments
     * row when the list changes.
     */
    private val pickAttachmentLauncher =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            val ctx = requireContext()
            for (uri in uris) {
                // Checked before each URI, so picking five files with one already attached adds
                // two, shows the toast once and drops the rest.
                if (attachmentsState.size >= MAX_ATTACHMENTS) {
                    Toast.makeText(ctx, "Max 3 attachments.", Toast.LENGTH_SHORT).show()
                    break
                }
                // An unreadable URI is skipped with no toast; readAttachment has already logged
                // it.
                val att = readAttachment(ctx, uri) ?: continue
                // The limit applies to the bytes after maybeResizeImage. A large photo that
                // shrinks below 6,291,456 bytes is accepted, while other files over the limit are
                // refused one by one.
                if (att.data.size > MAX_ATTACHMENT_BYTES) {
                    Toast.makeText(ctx, "Each file must be ≤ 6MB.", Toast.LENGTH_LONG).show()
                    continue
                }
                attachmentsState.add(att)
            }
        }

    // ---- Lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE removes the platform dialog title because the form draws its own header;
        // theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Missing arguments become empty strings here and are passed to the service unchanged.
        val zendeskAppName = arguments?.getString(ARG_ZENDESK_APP_NAME) ?: ""
        val appId = arguments?.getString(ARG_APP_ID) ?: ""
        // getInt returns the default 0 when show did not store an icon, and a resource id of 0 is
        // never valid. The takeIf maps 0 back to null, so no header image or spacer is drawn.
        val iconRes: Int? = arguments?.getInt(ARG_ICON_RES, 0)?.takeIf { it != 0 }
        val ctx = requireContext()

        return ComposeView(ctx).apply {
            setContent {
                MaterialTheme {
                    NoRipple {
                        SupportFormContent(
                            zendeskAppName = zendeskAppName,
                            appId = appId,
                            iconRes = iconRes,
                            onClose = { dialog?.dismiss() },
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Takes 92% of the screen width, truncated. For example, 1080 px gives 993.6, which
            // becomes 993, and the height follows the content.
            val width = (resources.displayMetrics.widthPixels * 0.92).toInt()
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            // A transparent window background lets the Surface's 20dp rounded corners show instead
            // of a rectangular dialog frame.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    // ---- Compose UI ----

    @Composable
    private fun SupportFormContent(
        zendeskAppName: String,
        appId: String,
        @DrawableRes iconRes: Int?,
        onClose: () -> Unit,
    ) {
        // Field state is held by remember inside composition. attachmentsState lives on the
        // fragment instead, because the picker callback outside composition must reach it.
        var email by remember { mutableStateOf("") }
        var topic by remember { mutableStateOf(SupportTopic.HELP) }
        var subject by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        var isSubmitting by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val ctx = requireContext()
        val focusManager = LocalFocusManager.current

        val canSubmit =
            email.trim().isNotEmpty() &&
                    email.trim().matches(EMAIL_REGEX) &&
                    topic != SupportTopic.HELP &&
                    subject.trim().isNotEmpty() &&
                    description.trim().length >= MIN_DESCRIPTION_CHARS

        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF2C2C2E)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Header
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (iconRes != null) {
                        Image(
                            painter = painterResource(iconRes),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(50.dp)
                                .shadow(5.dp, RoundedCornerShape(12.dp))
                                .clip(RoundedCornerShape(12.dp)),
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    Text(
                        "Contact us",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = Color.White,
                    )
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,        // no ripple
                                enabled = !isSubmitting,
                                onClick = onClose
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color.White.copy(alpha = 0.7f),
                        )
                    }
                }


                Spacer(Modifier.height(8.dp))

                // The Email keyboard type only changes the soft keyboard layout; validity is
                // judged by canSubmit.
                SupportTextField(email, { email = it }, "Email", KeyboardType.Email)
                // The picker never returns HELP, so once the user picks a topic the form cannot go
                // back to the placeholder.
                TopicPicker(topic, onTopicChange = { topic = it })
                SupportTextField(subject, { subject = it }, "Subject")
                SupportTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = "Description (min ${MIN_DESCRIPTION_CHARS} chars)",
                    singleLine = false,
                    minHeight = 120.dp
                )

                AttachmentsRow(
                    list = attachmentsState,
                    onAdd = { pickAttachmentLauncher.launch("*/*") },
                    onRemove = { attachmentsState.remove(it) },
                )

                Spacer(Modifier.height(16.dp))

                RipplelessButton(
                    text = if (isSubmitting) "Sending…" else "Send",
                    color = Color(0xFFFF8C00),
                    enabled = !isSubmitting && canSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (isSubmitting) return@RipplelessButton
                        isSubmitting = true
                        scope.launch {
                            // Any throwable from the network path counts as a failed send, so the
                            // spinner is always cleared and the user can retry. A cancellation, when
                            // the form leaves the screen, is passed on: the request may have gone out.
                            val okFlag = try {
                                // attachmentsState is passed as the live list, and submitForm maps
                                // it to SupportAttachment right away, before its first suspension.
                                submitForm(zendeskAppName, appId, email, topic, subject, description, attachmentsState)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Throwable) {
                                false
                            }
                            // Reset before the toast on both outcomes, so a failed send re-enables
                            // the button for a retry.
                            isSubmitting = false
                            if (okFlag) {
                                Toast.makeText(ctx, "Sent! We'll get back to you.", Toast.LENGTH_SHORT).show()
                                // The dialog closes only after success; on failure the entered
                                // text and attachments stay for the next attempt.
                                onClose()
                            } else {
                                Toast.makeText(ctx, "Failed to send. Please try again.", Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                )

                // The spinner uses the same isSubmitting flag that relabels the button and locks
                // the close icon.
                if (isSubmitting) {
                    Spacer(Modifier.height(12.dp))
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color(0xFFFF8C00))
                    }
                }
            }
        }
    }

    @Composable
    private fun RipplelessButton(
        text: String,
        color: Color,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        onClick: () -> Unit
    ) {
        val interaction = remember { MutableInteractionSource() }
        // The disabled alpha dims both the fill and the label. For example, the Add button turns
        // to 40% once three files are attached.
        val alpha = if (enabled) 1f else 0.4f
        Box(
            modifier = modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(color.copy(alpha = alpha))
                .clickable(
                    interactionSource = interaction,
                    indication = null,              // no ripple
                    enabled = enabled,
                    onClick = onClick
                )
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = Color.White.copy(alpha = alpha),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }

    @Composable
    private fun SupportTextField(
        value: String,
        onValueChange: (String) -> Unit,
        label: String,
        keyboardType: KeyboardType = KeyboardType.Text,
        singleLine: Boolean = true,
        minHeight: Dp = 0.dp
    ) {
        // Every field shares one colour scheme, and minHeight gives the multi-line description
        // room before it grows with its text.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .padding(vertical = 6.dp),
            label = { Text(label, color = Color.White.copy(alpha = 0.6f)) },
            singleLine = singleLine,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFFFF8C00),
                focusedBorderColor = Color(0xFFFF8C00),
                unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
            ),
        )
    }

    @Composable
    private fun TopicPicker(topic: SupportTopic, onTopicChange: (SupportTopic) -> Unit) {
        // Holds whether the dropdown is open; it is local to the picker and resets when the picker
        // leaves composition.
        var expanded by remember { mutableStateOf(false) }
        val interaction = remember { MutableInteractionSource() }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                .clickable(
                    interactionSource = interaction,
                    indication = null, // no ripple
                    onClick = { expanded = true }
                )
                .padding(16.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // If nothing selected, show placeholder-like text
            val selectedText = topic.displayName
            Text(
                text = selectedText,
                color = if (topic == SupportTopic.HELP) Color.White.copy(alpha = 0.6f) else Color.White
            )

            // The menu is anchored to this Box, so it opens below the field.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Only the three real topics are offered, in enum declaration order.
                val items = SupportTopic.entries.filter { it != SupportTopic.HELP }
                items.forEach { item ->
                    val itemInteraction = remember(item) { MutableInteractionSource() }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(
                                interactionSource = itemInteraction,
                                indication = null, // no ripple
                                onClick = {
                                    onTopicChange(item)
                                    expanded = false
                                }
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(item.displayName, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }

    // ---- Attachments ----

    data class Attachment(
        val filename: String,
        val data: ByteArray,
        val mimeType: String,
    ) {
        // Equality is by filename and byte content only.
        override fun equals(other: Any?): Boolean =
            other is Attachment && other.filename == filename && other.data.contentEquals(data)

        /**
         * Built from the same two fields as equals, so equal attachments hash alike; remember(att)
         * and list removal depend on that.
         */
        override fun hashCode(): Int = filename.hashCode() * 31 + data.contentHashCode()
    }

    @Composable
    private fun AttachmentsRow(
        list: List<Attachment>,
        onAdd: () -> Unit,
        onRemove: (Attachment) -> Unit,
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Attachments (${list.size}/$MAX_ATTACHMENTS)",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.7f),
                )
                RipplelessButton(
                    text = "Add",
                    color = Color(0xFF373737),
                    onClick = onAdd,
                    enabled = list.size < MAX_ATTACHMENTS,
                    modifier = Modifier
                        .height(40.dp)
                        .width(96.dp),
                )
            }
            list.forEach { att ->
                val interaction = remember(att) { MutableInteractionSource() }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "• ${att.filename}  (${att.data.size / 1024} KB)",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White,
                    )
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clickable(interactionSource = interaction, indication = null) { onRemove(att) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Close, "Remove",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White.copy(alpha = 0.6f),
                        )
                    }
                }
            }
        }
    }

    // ---- Networking (delegates to ZendeskSupportService) ----

    private suspend fun submitForm(
        zendeskAppName: String,
        appId: String,
        email: String,
        topic: SupportTopic,
        subject: String,
        description: String,
        list: List<Attachment>,
    ): Boolean {
        // requireContext throws if the fragment has been detached, and the Send handler's
        // Throwable catch turns that into a failed send.
        val ctx = requireContext()

        // Bridge the dialog's Attachment type to SupportAttachment.
        val attachments = list.map {
            // Maps each entry field by field into the service's attachment type; mimeType is
            // whatever readAttachment or maybeResizeImage produced.
            SupportAttachment(filename = it.filename, data = it.data, mimeType = it.mimeType)
        }

        // This is the only suspending call, and its outcome is reduced to the success flag below.
        val result = ZendeskSupportService.submit(
            context = ctx,
            appName = zendeskAppName,
            appId = appId,
            email = email,
            topicValue = topic.zendeskValue,
            subject = subject,
            description = description,
            attachments = attachments,
        )
        return result.success
    }

    // ---- Constants ----

    companion object {
        /**
         * Used both as the fragment manager tag in show and as the log tag.
         */
        const val TAG = "SMSupportFormDialog"
        private const val ARG_ZENDESK_APP_NAME = "zendeskAppName"
        private const val ARG_APP_ID = "appId"
        private const val ARG_ICON_RES = "iconRes"

        private const val MIN_DESCRIPTION_CHARS = 16
        private const val MAX_ATTACHMENTS = 3
        /**
         * 6 × 1024 × 1024 = 6,291,456 bytes, compared against each attachment's final byte size.
         */
        private const val MAX_ATTACHMENT_BYTES = 6L * 1024 * 1024
        /**
         * The target longest edge in pixels, with the JPEG quality of 70 used to re-encode resized
         * images.
         */
        private const val IMAGE_RESIZE_LONGEST_EDGE = 1800
        private const val IMAGE_RESIZE_JPEG_QUALITY = 70

        private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

        fun show(
            activity: FragmentActivity,
            zendeskAppName: String,
            appId: String,
            @DrawableRes iconRes: Int? = null,
        ) {
            SMSupportFormDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_ZENDESK_APP_NAME, zendeskAppName)
                    putString(ARG_APP_ID, appId)
                    // The icon key is written only when an icon is given, so onCreateView's
                    // default of 0 marks it as absent.
                    if (iconRes != null) putInt(ARG_ICON_RES, iconRes)
                }
            }.show(activity.supportFragmentManager, TAG)
        }
    }

    private fun readAttachment(ctx: Context, uri: Uri): Attachment? {
        return try {
            // Filename via OpenableColumns
            var filename: String? = null
            // The cursor is closed by use, and a null cursor leaves filename null.
            ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cursor.moveToFirst()) filename = cursor.getString(idx)
            }
            // Falls back to the URI's last path segment, then to "attachment".
            val safeName = filename ?: uri.lastPathSegment ?: "attachment"

            // The whole content is read into memory before any size check. A null stream, or a file
            // too large to hold in memory (caught below as an OutOfMemoryError), makes the URI count
            // as unreadable.
            val rawBytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            // If the resolver has no type, the MIME type is guessed from the extension. For
            // example, "Photo.JPG" looks up "jpg"; a name with no dot looks up "" and ends as
            // application/octet-stream.
            val rawMime = ctx.contentResolver.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    safeName.substringAfterLast('.', "").lowercase()
                ) ?: "application/octet-stream"

            // Run image resize if applicable. Non-image types fall through unchanged.
            val (finalBytes, finalName, finalMime) = maybeResizeImage(rawBytes, safeName, rawMime)
            // The name and MIME type stored are those returned by maybeResizeImage, so a resized
            // photo becomes a .jpg entry.
            Attachment(finalName, finalBytes, finalMime)
        } catch (e: Throwable) {
            // Any failure is logged and reported as null, which the launcher skips silently.
            Log.w(TAG, "readAttachment failed for $uri: ${e.message}")
            null
        }
    }

    /**
     * If the attachment is an image wider OR taller than 1800px, downsample so the
     * longest edge is exactly 1800 (aspect ratio preserved) and re-encode as JPEG.
     * Smaller images are sent as-is.
     *
     * Any failure inside this method is swallowed — the caller always gets back a
     * usable (possibly unchanged) attachment tuple.
     */
    private fun maybeResizeImage(
        bytes: ByteArray,
        filename: String,
        mimeType: String,
    ): Triple<ByteArray, String, String> {
        // Non-image types return at once without decoding.
        if (!mimeType.startsWith("image/")) return Triple(bytes, filename, mimeType)
        return try {
            // Pass 1: read intrinsic bounds only — no pixel alloc.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            // Bounds of zero or less mean BitmapFactory could not read the header, so the original
            // bytes are kept.
            if (width <= 0 || height <= 0) return Triple(bytes, filename, mimeType)
            val longest = maxOf(width, height)
            // For example, a 1600×1200 image has a longest edge of 1600 and is returned unchanged.
            if (longest <= IMAGE_RESIZE_LONGEST_EDGE) return Triple(bytes, filename, mimeType)

            // Pick the largest power-of-2 inSampleSize that still decodes
            // ≥ 1800 on the longest edge.
            var inSample = 1
            // Doubles while the next halving would still leave at least 1800. For 4032 px:
            // 4032/2/1 = 2016 ≥ 1800 gives 2, then 4032/2/2 = 1008 stops, so the decoded image is
            // 2016 px long.
            while (longest / 2 / inSample >= IMAGE_RESIZE_LONGEST_EDGE) {
                inSample *= 2
            }

            // Pass 2: decode using inSampleSize.
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = inSample }
            // A null decode returns the original bytes rather than failing.
            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
                ?: return Triple(bytes, filename, mimeType)

            // Honor EXIF rotation, which is not applied on decode.
            val rotateDegrees = try {
                val exif = ExifInterface(ByteArrayInputStream(bytes))
                // Mirrored and transposed orientations fall through to 0, so only plain rotations
                // are corrected.
                when (exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (_: Exception) {
                0f
            }
            if (rotateDegrees != 0f) {
                val matrix = Matrix().apply { postRotate(rotateDegrees) }
                val rotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true,
                )
                // createBitmap can return its source unchanged, so the old bitmap is recycled only
                // when a new one was made.
                if (rotated !== bitmap) bitmap.recycle()
                bitmap = rotated
            }

            // Pass 3: scale so the longest edge is exactly IMAGE_RESIZE_LONGEST_EDGE,
            // keeping aspect ratio.
            val scaledW: Int
            val scaledH: Int
            // Uses the dimensions after rotation, so the final edges fit the upright image. For
            // example, 4032×3024 with 90° decodes to 2016×1512, rotates to 1512×2016, and scales
            // to 1350×1800 (1512 × 1800 / 2016).
            if (bitmap.width >= bitmap.height) {
                scaledW = IMAGE_RESIZE_LONGEST_EDGE
                scaledH = (bitmap.height * IMAGE_RESIZE_LONGEST_EDGE /
                        bitmap.width).coerceAtLeast(1)
            } else {
                scaledH = IMAGE_RESIZE_LONGEST_EDGE
                scaledW = (bitmap.width * IMAGE_RESIZE_LONGEST_EDGE /
                        bitmap.height).coerceAtLeast(1)
            }
            val resized = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true)
            // createScaledBitmap returns the same object when the size already matches, such as a
            // decoded edge of exactly 1800, so that object must not be recycled.
            if (resized !== bitmap) bitmap.recycle()

            val out = ByteArrayOutputStream()
            resized.compress(Bitmap.CompressFormat.JPEG, IMAGE_RESIZE_JPEG_QUALITY, out)
            // The encoded bytes are already in out, so the bitmap's pixel memory can be freed
            // before building the result.
            resized.recycle()

            // Only the last extension is swapped. For example, "IMG_1.png" becomes "IMG_1.jpg" and
            // "scan" becomes "scan.jpg".
            val base = filename.substringBeforeLast('.', filename)
            Triple(out.toByteArray(), "$base.jpg", "image/jpeg")
        } catch (e: Exception) {
            Log.w(TAG, "Image resize failed for $filename: ${e.message}")
            // On any exception the original bytes, name and type are returned, so the caller still
            // gets a usable attachment.
            Triple(bytes, filename, mimeType)
        }
    }

}
