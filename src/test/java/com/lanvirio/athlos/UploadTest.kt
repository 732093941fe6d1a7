/*
 * Robolectric tests of the file chooser that the activity's WebChromeClient shows for the page's
 * file inputs. choose describes an input by its accept types and mode, sources reads the options
 * of the dialog shown, and pick selects one. answer returns a result to the activity that was
 * started, and every value the page's callback gets is recorded in answers. Image inputs offer
 * camera, gallery and file. A multiple input of images and videos has no camera option, and other
 * types go straight to the document picker.
 */
package com.lanvirio.athlos

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * The controller is kept so that cancellingAnswersNull can destroy the activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findWebView()
    /** What the page's callback received, one entry per answer. */
    private val answers = mutableListOf<Array<Uri>?>()

    @Before
    fun setUp() = forgetFileProviderRoots()

    /** The page's <input type=file accept=...>, as the WebView describes it. */
    private fun choose(vararg accept: String, multiple: Boolean = false) {
        val params = object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() =
                Intent(Intent.ACTION_GET_CONTENT).setType(accept.firstOrNull() ?: "*/*")
        }
        // Each value the callback receives, null included, is appended to answers.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers += it }, params)
        ShadowLooper.idleMainLooper()
    }

    private fun sources(): List<String> =
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map(CharSequence::toString)

    private fun pick(source: String) {
        // Items are picked by label rather than position, since which items appear depends on the
        // input.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sources().indexOf(source))
        ShadowLooper.idleMainLooper()
    }

    private fun answer(resultCode: Int, data: Intent?): Intent {
        // Takes the intent last started for a result and feeds the result back through the
        // activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        ShadowLooper.idleMainLooper()
        return request.intent
    }

    @Test
    fun photoTakenForASingleImageGoesBackToThePage() {
        choose("image/*")
        assertEquals(listOf("Take photo", "Choose from gallery", "Choose file"), sources())
        pick("Take photo")
        // The camera result carries no data. The photo is the EXTRA_OUTPUT URI that the app
        // created beforehand.
        val camera = answer(Activity.RESULT_OK, null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output URI uses the app's FileProvider authority and names a file already created in
        // camera_uploads.
        assertEquals("content://com.lanvirio.athlos.files", "${photo.scheme}://${photo.authority}")
        assertTrue(File(activity.cacheDir, "camera_uploads/${photo.lastPathSegment}").isFile)
        assertArrayEquals(arrayOf(photo), answers.single())
    }

    @Test
    fun galleryPicksForAMultipleInputGoBackToThePage() {
        choose("image/png", "video/mp4", multiple = true)
        // A multiple input with image and video types gets no Take photo option.
        assertEquals(listOf("Choose from gallery", "Choose file"), sources())
        pick("Choose from gallery")
        val picked = listOf(Uri.parse("content://media/picker/1"), Uri.parse("content://media/picker/2"))
        val data = Intent().apply {
            // The two picks arrive as ClipData, the form a multiple selection is returned in.
            clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        // The gallery source starts the system photo picker, ACTION_PICK_IMAGES.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, answer(Activity.RESULT_OK, data).action)
        assertArrayEquals(picked.toTypedArray(), answers.single())
    }

    @Test
    fun otherFilesGoStraightToTheDocumentPicker() {
        // application/pdf shows no source dialog. The activity started for a result is the
        // openable document picker.
        choose("application/pdf")
        val document = Uri.parse("content://documents/report.pdf")
        val picker = answer(Activity.RESULT_OK, Intent().setData(document))
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        assertArrayEquals(arrayOf(document), answers.single())
    }

    @Test
    fun cancellingAnswersNull() {
        choose("image/*")
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        ShadowLooper.idleMainLooper()
        choose("image/*")
        pick("Choose file")
        answer(Activity.RESULT_CANCELED, null)
        // A new request answers the one still open with null first.
        choose("image/*")
        choose("image/*")
        controller.destroy()
        // There are four nulls. The first comes from the cancelled dialog and the second from
        // RESULT_CANCELED. The third comes when the fourth choose replaces the still-open third
        // request, and the fourth when destroy ends the last request.
        assertEquals(listOf<Array<Uri>?>(null, null, null, null), answers)
    }
}
