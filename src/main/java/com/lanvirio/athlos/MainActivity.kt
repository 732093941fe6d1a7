/*
 * Hosts the web app in a full-screen WebView and supplies the native parts around it: a startup
 * panel, an offline panel with retry, file uploads, downloads, PDF export and update installs.
 * Each page load runs one cycle. loadPage or showPageLoading arms a timeout, then revealPage or
 * failPageLoad ends it, and each of those two acts only when the shared pageLoad state accepts the
 * call. Each step recolors the system bars through applySystemBars. Web callbacks that need an
 * activity result park their request in a field, start a registered launcher, and answer the
 * request in that launcher's callback. onDestroy answers pending file-chooser and PDF requests and
 * clears the handler's timers.
 */
package com.lanvirio.athlos

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    /**
     * Visible outside the class. Its visibility is what applySystemBars and onlineBackNavigation
     * read as the offline state.
     */
    lateinit var offlinePanel: FrameLayout
    private lateinit var progress: ProgressBar
    private lateinit var root: FrameLayout
    private lateinit var startupPanel: LinearLayout
    private lateinit var offlineCard: LinearLayout
    private lateinit var offlineActionRow: LinearLayout
    private lateinit var offlineRetry: Button
    private lateinit var offlineDetails: Button
    /**
     * Width in pixels last passed to updateOfflineCardLayout. The layout listener compares against
     * it, so a relayout at the same width doesn't schedule another fit.
     */
    private var lastOfflinePanelWidth = 0
    /**
     * Callback of the page's current file-chooser request. Every upload path ends in
     * finishFileChooser, which answers it and clears it, so a late result can't reach a newer
     * request.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var fileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Non-null while a page element is shown full screen through onShowCustomView. The insets
     * listener, the back handler and exitFullscreen all branch on it.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Content URI of the temp photo handed to the camera, held until cameraLauncher reports back.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Shared load-tracking state. Its start, finish and fail calls decide whether revealPage and
     * failPageLoad act. Retry and state saving both fall back to its attemptedUrl.
     */
    val pageLoad = PageLoadState()
    /**
     * Main-thread handler that carries the page-load timeout and the update-check timers.
     * onDestroy removes every callback it holds.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The single timeout runnable currently posted, kept so cancelPageTimeout can remove exactly
     * that one.
     */
    private var pageLoadTimeout: Runnable? = null
    private lateinit var sessionVault: SessionVault
    private lateinit var updateManager: UpdateManager

    /**
     * Launchers are registered as field initializers because registerForActivityResult must run
     * before the activity is started. This one serves the generic document picker. parseResult
     * turns its result code and intent into the URI array the page expects, or null when the user
     * cancels.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        finishFileChooser(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
    }

    private val singleMediaPicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> finishFileChooser(uri?.let { arrayOf(it) }) }

    /**
     * An empty selection is reported as null, so the page treats it as a cancel, as it does for
     * the single picker.
     */
    private val multipleMediaPicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_PICKED_MEDIA),
    ) { uris -> finishFileChooser(if (uris.isEmpty()) null else uris.toTypedArray()) }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val uri = pendingCameraUri
        // Cleared before answering, so a later camera launch starts without a leftover URI.
        pendingCameraUri = null
        finishFileChooser(if (success && uri != null) arrayOf(uri) else null)
    }

    /**
     * Only one pending download is held. A second download that starts before the permission
     * result replaces it.
     */
    private var pendingDownload: DownloadSpec? = null
    private var pendingPdf: PendingPdf? = null
    private var pdfProgress: AlertDialog? = null
    /**
     * True from the moment an export starts until its result arrives. Together with pendingPdf it
     * makes requestPdfSave refuse overlapping saves.
     */
    private var pdfInProgress = false

    /**
     * Resumes the download parked by the download listener on old Android versions once the
     * storage permission answer arrives. A denial, or no parked download, shows the failure toast.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val download = pendingDownload
        pendingDownload = null
        if (granted && download != null) {
            enqueueDownload(download)
        } else {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private val pdfDestinationLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { uri ->
        val pending = pendingPdf ?: return@registerForActivityResult
        pendingPdf = null
        if (uri == null) {
            pending.finished(
                JSONObject()
                    .put("ok", false)
                    .put("cancelled", true),
            )
            return@registerForActivityResult
        }
        // From here pdfInProgress takes over from pendingPdf as the busy flag while the export
        // runs. The non-cancelable dialog blocks input meanwhile.
        pdfInProgress = true
        pdfProgress = AlertDialog.Builder(this)
            .setMessage(R.string.pdf_saving)
            .setCancelable(false)
            .show()
        PdfExporter(applicationContext).export(
            webView = webView,
            target = uri,
            fileName = pending.fileName,
            landscape = pending.landscape,
        ) { result ->
            if (isDestroyed || isFinishing) return@export
            pdfInProgress = false
            pdfProgress?.dismiss()
            pdfProgress = null
            // On success the page receives ok plus the saved URI. On failure it receives ok false
            // with the exception message, or a fixed error code when the exception has no message.
            val payload = if (result.isSuccess) {
                JSONObject().put("ok", true).put("uri", uri.toString())
            } else {
                JSONObject()
                    .put("ok", false)
                    .put("error", result.exceptionOrNull()?.message ?: "pdf-save-failed")
            }
            pending.finished(payload)
            if (result.isFailure) {
                Toast.makeText(this, R.string.pdf_save_failed, Toast.LENGTH_SHORT).show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle(R.string.pdf_saved)
                    .setPositiveButton(R.string.pdf_open) { _, _ -> openPdf(uri, share = false) }
                    .setNeutralButton(R.string.pdf_share) { _, _ -> openPdf(uri, share = true) }
                    .setNegativeButton(R.string.close_dialog, null)
                    .show()
            }
        }
    }

    /**
     * Runs on return from the unknown-sources settings screen and retries the install.
     * requestInstall re-checks the permission and shows the prompt again if it is still off.
     */
    private val unknownSourcesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        pendingUpdate?.let(::requestInstall)
    }

    private var pendingUpdate: UpdateManager.ReadyUpdate? = null
    /**
     * Checks for an update, then reposts itself every UPDATE_INTERVAL_MS. The chain stops only
     * when onDestroy clears the handler.
     */
    private val periodicUpdateCheck = object : Runnable {
        override fun run() {
            updateManager.check()
            mainHandler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_ATHLOS)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Must run before the first WebView is constructed in buildUi. It lets the whole document
        // be drawn rather than only the visible part.
        WebView.enableSlowWholeDocumentDraw()
        WebView.setWebContentsDebuggingEnabled(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) WebView.startSafeBrowsing(this, null)
        buildUi()
        // sessionVault and updateManager are created before configureWebView because the bridge
        // set up there takes references to both. Reading a lateinit before this point would throw.
        sessionVault = SessionVault(this)
        updateManager = UpdateManager(
            this,
            ::showUpdateReady,
        ) { }
        configureWebView()
        configureBackNavigation()
        // A URL saved by onSaveInstanceState wins. Otherwise, when sessionVault.restore() returns
        // non-null the calendar route opens, and when it returns null the root page opens.
        val startUrl = savedInstanceState?.getString(STATE_URL)
            ?: if (sessionVault.restore() != null) DomainPolicy.AUTHENTICATED_HOME_URL else DomainPolicy.HOME_URL
        loadPage(startUrl)
        // The first check runs ten seconds after launch. The periodic chain is posted separately,
        // so its first run comes UPDATE_INTERVAL_MS after launch rather than after that first
        // check.
        mainHandler.postDelayed({ updateManager.check() }, UPDATE_INITIAL_DELAY_MS)
        mainHandler.postDelayed(periodicUpdateCheck, UPDATE_INTERVAL_MS)
    }

    /**
     * Builds the whole view tree in code. Children of root stack in the order they are added: the
     * WebView at the bottom, then the thin progress bar, the startup panel, and the offline panel
     * on top.
     */
    private fun buildUi() {
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#061525"))
        }
        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#061525"))
            // Stays invisible until revealPage confirms a load, so the startup panel covers a
            // blank page.
            visibility = View.INVISIBLE
        }
        root.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
        }
        // A full-width bar three density-independent pixels tall, pinned to the top edge.
        root.addView(
            progress,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3)).apply {
                gravity = Gravity.TOP
            },
        )

        startupPanel = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
            background = createShellBackdrop()
            addView(brandMark(), LinearLayout.LayoutParams(dp(72), dp(54)))
            addView(
                panelLabel(R.string.startup_loading, 14f).apply {
                    setTextColor(Color.parseColor("#b8deedfb"))
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(16) },
            )
            addView(
                ProgressBar(this@MainActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#59f3c1"))
                },
                LinearLayout.LayoutParams(dp(168), dp(4)).apply { topMargin = dp(14) },
            )
        }
        root.addView(startupPanel, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        offlinePanel = FrameLayout(this).apply {
            background = createShellBackdrop()
            visibility = View.GONE
        }
        offlineCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(36), dp(32), dp(32))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#cc07121f"))
                setStroke(dp(1), Color.parseColor("#24ffffff"))
                cornerRadius = dp(24).toFloat()
            }
        }
        offlineCard.addView(
            brandMark(),
            LinearLayout.LayoutParams(dp(72), dp(54)).apply { bottomMargin = dp(18) },
        )
        offlineCard.addView(
            panelLabel(R.string.offline_title, 24f).apply {
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#eff7ff"))
            },
        )
        offlineCard.addView(
            panelLabel(R.string.offline_message, 14.5f).apply {
                setTextColor(Color.parseColor("#b0dcebff"))
                setLineSpacing(0f, 1.35f)
                setPadding(dp(4), dp(12), dp(4), dp(24))
            },
        )
        offlineActionRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        offlineRetry = createPillButton(
            label = getString(R.string.retry),
            fillColor = Color.parseColor("#59f3c1"),
            strokeColor = null,
            textColor = Color.parseColor("#04131d"),
            bold = true,
        ).apply {
            setOnClickListener {
                val fallback = if (sessionVault.restore() != null) {
                    DomainPolicy.AUTHENTICATED_HOME_URL
                } else {
                    DomainPolicy.HOME_URL
                }
                loadPage(pageLoad.attemptedUrl ?: fallback)
            }
        }
        offlineActionRow.addView(
            offlineRetry,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        offlineDetails = createPillButton(
            label = getString(R.string.offline_details),
            fillColor = Color.parseColor("#1452d8ff"),
            strokeColor = Color.parseColor("#5252d8ff"),
            textColor = Color.parseColor("#eff7ff"),
            bold = false,
        )
        offlineActionRow.addView(
            offlineDetails,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(12) },
        )
        offlineCard.addView(
            offlineActionRow,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        offlinePanel.addView(
            offlineCard,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // The first fit uses the screen width because the panel has not been laid out yet.
        updateOfflineCardLayout()
        // Re-fit the offline card whenever the panel width changes.
        offlinePanel.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = right - left
            // Comparing with lastOfflinePanelWidth ends the loop in which a fit triggers another
            // layout at the same width. Posting moves the change out of the current layout pass.
            if (width > 0 && width != lastOfflinePanelWidth) {
                offlinePanel.post { updateOfflineCardLayout(width) }
            }
        }
        root.addView(offlinePanel, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Pads root by the chosen insets and consumes them, so child views never receive insets
        // themselves.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val typeMask = WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            // Outside full screen the system bars are included. In full screen only the cutout and
            // keyboard insets are used, so the custom view extends under the hidden bars.
            val safeInsets = insets.getInsets(if (fullscreenView == null) typeMask or WindowInsetsCompat.Type.systemBars() else typeMask)
            view.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom)
            WindowInsetsCompat.CONSUMED
        }
        setContentView(root)
        applySystemBars()
    }

    /**
     * Two layers: a diagonal three-stop gradient, with a radial glow near the top left on top of
     * it. The glow radius is 55% of the larger of the screen width and dp(480). At density 3 and
     * 1080 px, dp(480) is 1440, so the radius is 792 px. Because it depends on the current width,
     * onConfigurationChanged rebuilds it.
     */
    private fun createShellBackdrop(): LayerDrawable {
        val base = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                Color.parseColor("#031019"),
                Color.parseColor("#071827"),
                Color.parseColor("#0c2230"),
            ),
        )
        val glow = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            setGradientCenter(0.22f, 0.08f)
            gradientRadius = maxOf(resources.displayMetrics.widthPixels, dp(480)) * 0.55f
            colors = intArrayOf(Color.parseColor("#3d1f7bff"), Color.TRANSPARENT)
        }
        return LayerDrawable(arrayOf(base, glow))
    }

    /**
     * Pill-shaped button with an optional 1dp border, and a ripple drawn over the shape.
     */
    private fun createPillButton(
        label: String,
        fillColor: Int,
        strokeColor: Int?,
        textColor: Int,
        bold: Boolean,
    ): Button {
        return Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            minWidth = dp(132)
            minHeight = dp(44)
            setPadding(dp(22), dp(10), dp(22), dp(10))
            setTextColor(textColor)
            if (bold) {
                setTypeface(null, Typeface.BOLD)
            }
            // Removing the state list animator drops the default press-elevation animation.
            stateListAnimator = null
            val shape = GradientDrawable().apply {
                setColor(fillColor)
                strokeColor?.let { setStroke(dp(1), it) }
                // A corner radius far larger than any button height is clamped, giving a full
                // half-circle at each end.
                cornerRadius = dp(999).toFloat()
            }
            val rippleColor = if (bold) "#2404131d" else "#2652d8ff"
            // With a null mask, the ripple is clipped to the shape layer.
            background = RippleDrawable(ColorStateList.valueOf(Color.parseColor(rippleColor)), shape, null)
        }
    }

    /**
     * Sizes the offline card and chooses a row or a column for its buttons from the container
     * width in pixels. Example at density 3 and 1080 px: dp(360) is 1080, so the side margin is
     * dp(48), 144 px. The card width is min(max(936, 600), 1380) = 936. That is under dp(340) =
     * 1020, so the padding is 60 px. The buttons then get max(936 - 120, 480) = 816 px.
     */
    private fun updateOfflineCardLayout(containerWidth: Int = resources.displayMetrics.widthPixels) {
        // A width of zero or less falls back to the screen width.
        val effectiveWidth = if (containerWidth > 0) containerWidth else resources.displayMetrics.widthPixels
        lastOfflinePanelWidth = effectiveWidth
        val sideMargin = if (effectiveWidth < dp(360)) dp(24) else dp(48)
        val cardWidth = minOf(maxOf(effectiveWidth - sideMargin, dp(200)), dp(460))
        val horizontalPadding = if (cardWidth < dp(340)) dp(20) else dp(32)
        offlineCard.setPadding(horizontalPadding, dp(36), horizontalPadding, dp(32))
        (offlineCard.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            if (params.width != cardWidth) {
                // Reassigned only when the width differs, because setting layoutParams requests
                // another layout.
                params.width = cardWidth
                offlineCard.layoutParams = params
            }
        }

        // Stack the buttons vertically when they don't fit side by side.
        val contentWidth = maxOf(cardWidth - horizontalPadding * 2, dp(160))
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // Measured without constraints to get each button's natural width, which the fit test
        // below compares.
        offlineRetry.measure(unspecified, unspecified)
        offlineDetails.measure(unspecified, unspecified)
        val spacing = dp(12)
        val stacked = offlineRetry.measuredWidth + spacing + offlineDetails.measuredWidth > contentWidth
        // Stacked buttons fill the card width, and the second button gets a top margin in place of
        // a start margin.
        offlineActionRow.orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        offlineActionRow.layoutParams = LinearLayout.LayoutParams(
            if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        offlineRetry.layoutParams = LinearLayout.LayoutParams(
            if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        offlineDetails.layoutParams = LinearLayout.LayoutParams(
            if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = if (stacked) spacing else 0
            marginStart = if (stacked) 0 else spacing
        }
    }

    /**
     * Decorative logo, hidden from accessibility services.
     */
    private fun brandMark(): ImageView = ImageView(this).apply {
        setImageResource(R.drawable.athlos_brand_mark)
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun panelLabel(resId: Int, textSizeSp: Float) = TextView(this).apply {
        text = getString(resId)
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = textSizeSp
    }

    /**
     * Runs when a configuration change reaches the activity without recreating it. It refreshes
     * the font zoom, the card fit, the width-dependent backdrops and the insets.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        webView.settings.textZoom = fontZoom()
        updateOfflineCardLayout(offlinePanel.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels)
        startupPanel.background = createShellBackdrop()
        offlinePanel.background = createShellBackdrop()
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * System font scale as a percentage, clamped to 100..115. A scale of 1.3 gives 115, and a
     * scale of 0.85 gives 100.
     */
    private fun fontZoom(): Int = (resources.configuration.fontScale * 100).toInt().coerceIn(100, 115)

    /**
     * Picks one background color from the panels or the hash route, then applies it to root, the
     * navigation bar and the bar icon style. The route is the text after '#', cut at '?' and
     * stripped of trailing slashes, so a URL ending in #/live_monitor/?tab=1 yields /live_monitor.
     * A null url or a URL without '#' gives an empty route, which maps to navy.
     */
    fun applySystemBars(url: String? = null) {
        val route = url?.substringAfter('#', "")?.substringBefore('?')?.trimEnd('/').orEmpty()
        val color = when {
            // Either panel showing overrides the route.
            offlinePanel.visibility == View.VISIBLE || startupPanel.visibility == View.VISIBLE ->
                getColor(R.color.athlos_navy)
            route.isEmpty() || route in setOf("/login", "/team_replay", "/class_post_analysis") ->
                getColor(R.color.athlos_navy)
            route == "/live_monitor" || route == "/live_monitor_preview" -> Color.parseColor("#08090b")
            else -> Color.parseColor("#f5f5f7")
        }
        // Only the light background gets the light-bar appearance, which draws dark icons. Both
        // darker colors keep light icons.
        val lightIcons = color == Color.parseColor("#f5f5f7")
        // root shows through behind the transparent edge-to-edge bars, so its color is what fills
        // them.
        root.setBackgroundColor(color)
        // From Android 15 the navigation bar color setting has no effect, and the root background
        // alone fills the bar.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.navigationBarColor = color
        }
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = lightIcons
            isAppearanceLightNavigationBars = lightIcons
        }
    }

    /**
     * Sets up cookies and web settings, wires the clients and the download listener, and installs
     * the JS bridge. It needs webView, sessionVault and updateManager to exist already.
     */
    private fun configureWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Cookies are accepted for the loaded site only. Third-party cookies are off.
            setAcceptThirdPartyCookies(webView, false)
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            @Suppress("DEPRECATION")
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            mediaPlaybackRequiresUserGesture = true
            // Multiple windows plus script-opened windows send window.open requests to
            // onCreateWindow below.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = false
            // The same clamped zoom that onConfigurationChanged reapplies.
            textZoom = fontZoom()
            builtInZoomControls = false
            displayZoomControls = false
            // Appends an app marker and version to the default user agent, which the server sees
            // on every request.
            userAgentString = "$userAgentString ATHLOS-Android/${BuildConfig.VERSION_NAME}"
        }
        // Serves files from the APK's assets under LOCAL_ASSET_PATH on the app's own domain. The
        // loader is handed to the web view client.
        val localAssets = WebViewAssetLoader.Builder()
            .setDomain(DomainPolicy.APP_HOST)
            .addPathHandler(LOCAL_ASSET_PATH, WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView.webViewClient = createWebViewClient(localAssets)
        webView.webChromeClient = createWebChromeClient()
        webView.setDownloadListener(createDownloadListener())
        // The two bundled scripts are joined in this order, with a newline between them, into one
        // string passed to install.
        val bridge = assets.open("athlos_bridge.js").bufferedReader().use { it.readText() } + "\n" +
            assets.open("athlos_login.js").bufferedReader().use { it.readText() }
        // appInfo builds a fresh JSON object each time the bridge calls it. Its version fields
        // match the user-agent suffix above.
        WebBridge(
            webView = webView,
            sessionVault = sessionVault,
            appInfo = {
                val arch = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
                JSONObject()
                    .put("name", getString(R.string.app_name))
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("platform", "android")
                    .put("arch", arch)
                    .put("profile", "stable")
            },
            updateState = updateManager::state,
            checkForUpdates = updateManager::check,
            savePdf = ::requestPdfSave,
        ).install(bridge)
    }

    private fun createWebViewClient(localAssets: WebViewAssetLoader): WebViewClient = MainActivityWebViewClient(localAssets, this)

    /**
     * Drives the top progress bar, full-screen custom views, file uploads and popup windows.
     */
    private fun createWebChromeClient(): WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Progress events outside an active load are ignored, so they can't bring the bar back
            // after revealPage or failPageLoad has hidden it.
            if (!pageLoad.isLoading) return
            // Switches from the indeterminate bar set by showPageLoading to real percentages, and
            // hides the bar at 100.
            progress.isIndeterminate = false
            progress.progress = newProgress
            progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one custom view is shown at a time. A second request is refused at once by
            // reporting it hidden.
            if (fullscreenView != null) {
                callback.onCustomViewHidden()
                return
            }
            fullscreenView = view
            fullscreenCallback = callback
            root.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // Hides the system bars, which reappear briefly on a swipe. Requesting insets makes
            // the root listener drop the bar padding.
            WindowCompat.getInsetsController(window, root).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
            ViewCompat.requestApplyInsets(root)
        }

        override fun onHideCustomView() = exitFullscreen()

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // An earlier request still open is answered with null first, so its callback isn't
            // left pending when the new one replaces it.
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = filePathCallback
            this@MainActivity.fileChooserParams = fileChooserParams
            showFileSourceChooser(fileChooserParams)
            // Returning true tells the WebView that this activity will answer the callback.
            return true
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            // Navigations in the popup are routed through PopupWebViewClient.
            val popup = WebView(this@MainActivity).apply {
                webViewClient = PopupWebViewClient(this@MainActivity)
            }
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            // Delivers the new WebView to the page. The popup is never added to the view tree.
            resultMsg.sendToTarget()
            return true
        }
    }

    /**
     * Upload sources offered in the chooser dialog, each with its label string.
     */
    private enum class FileSource(val label: Int) {
        CAMERA(R.string.upload_take_photo),
        GALLERY(R.string.upload_choose_gallery),
        FILES(R.string.upload_choose_file),
    }

    /**
     * Accept types that aren't visual media go straight to the document picker. For visual media,
     * the camera is offered only for single image picks, followed by gallery and files. For
     * example, a multiple image input gets only Gallery and Files. Cancelling the dialog answers
     * the page with null.
     */
    private fun showFileSourceChooser(params: WebChromeClient.FileChooserParams) {
        val policy = FileChooserPolicy.from(params)
        if (!policy.acceptsVisualMedia) {
            launchDocumentPicker(params)
            return
        }
        val sources = buildList {
            if (policy.acceptsImages && !policy.allowsMultiple) add(FileSource.CAMERA)
            add(FileSource.GALLERY)
            add(FileSource.FILES)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.upload_source_title)
            .setItems(sources.map { getString(it.label) }.toTypedArray()) { _, which ->
                when (sources[which]) {
                    FileSource.CAMERA -> launchCamera()
                    FileSource.GALLERY -> launchMediaPicker(policy)
                    FileSource.FILES -> launchDocumentPicker(params)
                }
            }
            .setOnCancelListener { finishFileChooser(null) }
            .show()
    }

    /**
     * Maps the accepted kinds to a picker filter: images and videos together, videos only, or
     * otherwise images only. Multiple selection uses the multi-picker capped at MAX_PICKED_MEDIA.
     */
    private fun launchMediaPicker(policy: FileChooserPolicy) {
        val mediaType = when {
            policy.acceptsImages && policy.acceptsVideos -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
            policy.acceptsVideos -> ActivityResultContracts.PickVisualMedia.VideoOnly
            else -> ActivityResultContracts.PickVisualMedia.ImageOnly
        }
        val request = PickVisualMediaRequest(mediaType)
        if (policy.allowsMultiple) {
            multipleMediaPicker.launch(request)
        } else {
            singleMediaPicker.launch(request)
        }
    }

    /**
     * Creates an empty JPEG in cache/camera_uploads and hands its content URI to the camera app.
     * Any exception, such as an authority that FileProvider can't resolve, shows a toast and
     * answers the page with null.
     */
    private fun launchCamera() {
        try {
            val directory = File(cacheDir, "camera_uploads").apply { mkdirs() }
            val photo = File.createTempFile("athlos-upload-", ".jpg", directory)
            val uri = FileProvider.getUriForFile(this, "$packageName.files", photo)
            pendingCameraUri = uri
            cameraLauncher.launch(uri)
        } catch (_: Exception) {
            pendingCameraUri = null
            Toast.makeText(this, R.string.upload_unavailable, Toast.LENGTH_SHORT).show()
            finishFileChooser(null)
        }
    }

    /**
     * CATEGORY_OPENABLE limits results to documents that can be opened as a stream.
     */
    private fun launchDocumentPicker(params: WebChromeClient.FileChooserParams) {
        try {
            fileChooserLauncher.launch(params.createIntent().apply { addCategory(Intent.CATEGORY_OPENABLE) })
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.upload_unavailable, Toast.LENGTH_SHORT).show()
            finishFileChooser(null)
        }
    }

    /**
     * Single exit for every upload path. A null callback is skipped, so calls after the first do
     * nothing.
     */
    private fun finishFileChooser(uris: Array<Uri>?) {
        fileChooserCallback?.onReceiveValue(uris)
        fileChooserCallback = null
        fileChooserParams = null
    }

    /**
     * Returns false when DomainPolicy keeps the URL inside the WebView. Otherwise it returns true,
     * after either handing the URL to an external app or showing the blocked toast when policy
     * forbids it or no app accepts it.
     */
    fun handleNavigation(url: String): Boolean {
        if (DomainPolicy.shouldLoadInside(url)) return false
        if (DomainPolicy.mayOpenExternally(url)) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, R.string.external_link_blocked, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, R.string.external_link_blocked, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Accepts only https downloads. Blob URLs get their own message, and any other scheme fails.
     * The file name is guessed from the URL, the Content-Disposition header and the MIME type.
     */
    private fun createDownloadListener(): DownloadListener = DownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
        if (!url.startsWith("https://")) {
            if (url.startsWith("blob:")) {
                Toast.makeText(this, R.string.blob_download_pending, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            }
            return@DownloadListener
        }
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val spec = DownloadSpec(url, userAgent, mimeType, fileName)
        // Up to Android 9, writing to public Downloads needs the storage permission. The spec
        // waits in pendingDownload until the permission callback.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = spec
            storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return@DownloadListener
        }
        enqueueDownload(spec)
    }

    /**
     * Queues the file with the system DownloadManager into public Downloads and notifies on
     * completion. The WebView's user agent and its cookies for the URL are copied so the server
     * sees the same session. Any exception while building or enqueuing shows the failure toast.
     */
    private fun enqueueDownload(spec: DownloadSpec) {
        try {
            val request = DownloadManager.Request(Uri.parse(spec.url)).apply {
                setTitle(spec.fileName)
                setMimeType(spec.mimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, spec.fileName)
                addRequestHeader("User-Agent", spec.userAgent)
                CookieManager.getInstance().getCookie(spec.url)?.let { addRequestHeader("Cookie", it) }
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Back exits full screen first, then walks WebView history while online. Otherwise the
     * callback disables itself and re-dispatches, so the default back action runs.
     */
    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        fullscreenView != null -> exitFullscreen()
                        onlineBackNavigation() -> webView.goBack()
                        else -> {
                            isEnabled = false
                            onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            },
        )
    }

    /**
     * While the offline panel is up, back skips history and leaves rather than navigating the
     * hidden page.
     */
    private fun onlineBackNavigation(): Boolean =
        offlinePanel.visibility != View.VISIBLE && webView.canGoBack()

    /**
     * State is cleared before the callback runs. If onCustomViewHidden leads back to
     * onHideCustomView, the second call returns at the null check.
     */
    private fun exitFullscreen() {
        val view = fullscreenView ?: return
        fullscreenView = null
        val callback = fullscreenCallback
        fullscreenCallback = null
        root.removeView(view)
        WindowCompat.getInsetsController(window, root).show(WindowInsetsCompat.Type.systemBars())
        ViewCompat.requestApplyInsets(root)
        callback?.onCustomViewHidden()
    }

    /**
     * Prefers the URL being attempted over the WebView's own URL, so a load that failed or hadn't
     * finished is retried on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_URL, pageLoad.attemptedUrl ?: webView.url ?: DomainPolicy.HOME_URL)
        super.onSaveInstanceState(outState)
    }

    /**
     * Answers pending file-chooser and PDF requests with null or cancelled results and clears
     * every handler timer. The WebView is detached from root before it is destroyed.
     */
    override fun onDestroy() {
        startupPanel.animate().cancel()
        exitFullscreen()
        pdfProgress?.dismiss()
        mainHandler.removeCallbacksAndMessages(null)
        updateManager.close()
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        fileChooserParams = null
        pendingCameraUri = null
        pendingPdf?.finished(
            JSONObject().put("ok", false).put("cancelled", true),
        )
        pendingPdf = null
        root.removeView(webView)
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * URLs that the domain policy doesn't keep inside are ignored. Loading the URL already shown
     * calls reload, so retry reruns it.
     */
    private fun loadPage(url: String) {
        if (!DomainPolicy.shouldLoadInside(url)) return
        pageLoad.start(url)
        showPageLoading(url)
        if (webView.url == url) webView.reload() else webView.loadUrl(url)
    }

    /**
     * Hides the offline panel and shows the startup panel only while the WebView is still hidden,
     * which means the first load or a load after a failure. Any earlier timeout is cancelled
     * before a new one is posted, so at most one is pending.
     */
    fun showPageLoading(url: String) {
        offlinePanel.visibility = View.GONE
        if (webView.visibility != View.VISIBLE) {
            startupPanel.animate().cancel()
            startupPanel.alpha = 1f
            startupPanel.visibility = View.VISIBLE
        }
        progress.isIndeterminate = true
        progress.visibility = View.VISIBLE
        applySystemBars(url)
        cancelPageTimeout()
        val timeout = Runnable {
            val attemptedUrl = pageLoad.attemptedUrl
            // On timeout the attempted URL is failed. Loading is stopped only when failPageLoad
            // accepts that failure.
            if (attemptedUrl != null &&
                failPageLoad(attemptedUrl, getString(R.string.offline_timeout))
            ) {
                webView.stopLoading()
            }
        }
        pageLoadTimeout = timeout
        mainHandler.postDelayed(timeout, PAGE_LOAD_TIMEOUT_MS)
    }

    private fun cancelPageTimeout() {
        pageLoadTimeout?.let(mainHandler::removeCallbacks)
        pageLoadTimeout = null
    }

    /**
     * pageLoad.finish decides whether this finish counts. If it returns false, nothing changes.
     */
    fun revealPage(url: String, currentUrl: String?) {
        if (!pageLoad.finish(url, currentUrl)) return
        cancelPageTimeout()
        progress.visibility = View.GONE
        offlinePanel.visibility = View.GONE
        webView.visibility = View.VISIBLE
        if (startupPanel.visibility == View.VISIBLE) {
            // A 180 ms fade, or none when system animations are off. The bars are recolored only
            // at the end because applySystemBars keeps navy while the startup panel is visible.
            val duration = if (ValueAnimator.areAnimatorsEnabled()) 180L else 0L
            startupPanel.animate()
                .alpha(0f)
                .setDuration(duration)
                .withEndAction {
                    startupPanel.visibility = View.GONE
                    applySystemBars(webView.url ?: url)
                }
                .start()
        } else {
            applySystemBars(currentUrl ?: url)
        }
    }

    /**
     * Switches to the offline panel when pageLoad.fail accepts the failure and returns true.
     * Otherwise nothing changes and it returns false. The details button appears only for a
     * non-blank detail, and its dialog shows that text.
     */
    fun failPageLoad(
        url: String,
        detail: String?,
        currentUrl: String? = null,
        confirmedMainFrame: Boolean = false,
    ): Boolean {
        if (!pageLoad.fail(url, currentUrl, confirmedMainFrame)) return false
        cancelPageTimeout()
        exitFullscreen()
        startupPanel.animate().cancel()
        startupPanel.visibility = View.GONE
        progress.visibility = View.GONE
        webView.visibility = View.INVISIBLE
        offlineDetails.visibility = if (detail.isNullOrBlank()) View.GONE else View.VISIBLE
        // The listener is replaced on each failure, so it always shows the latest detail.
        offlineDetails.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.offline_details)
                .setMessage(detail)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        offlinePanel.visibility = View.VISIBLE
        // With the offline panel visible, applySystemBars picks navy whatever the URL.
        applySystemBars()
        return true
    }

    /**
     * Opens or shares the saved PDF. The URI is also set as clip data so the read-permission flag
     * reaches the receiving app for the stream extra.
     */
    private fun openPdf(uri: Uri, share: Boolean) {
        try {
            val intent = if (share) {
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
            } else {
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
            }.apply {
                clipData = ClipData.newUri(contentResolver, "PDF", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(if (share) Intent.createChooser(intent, getString(R.string.pdf_share)) else intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.pdf_open_unavailable, Toast.LENGTH_SHORT).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, R.string.pdf_open_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Converts density-independent pixels to pixels, truncating. At density 2.75, dp(3) is 8.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Entry point for the bridge's PDF save. A request made while another is pending or exporting
     * gets an error at once. Path separators, reserved characters and control characters in the
     * filename become '-'. The name is then trimmed, cut to 120 characters, replaced with the
     * default when blank, and given a .pdf suffix if it lacks one, so 'Q3/report' becomes
     * 'Q3-report.pdf'. Landscape defaults to true.
     */
    fun requestPdfSave(options: JSONObject, finished: (JSONObject) -> Unit) {
        if (pendingPdf != null || pdfInProgress) {
            finished(JSONObject().put("ok", false).put("error", "pdf-save-in-progress"))
            return
        }
        val sanitized = options.optString("filename", "ATHLOS-report.pdf")
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "-")
            .trim()
            .take(120)
            .ifBlank { "ATHLOS-report.pdf" }
        val filename = if (sanitized.endsWith(".pdf", ignoreCase = true)) sanitized else "$sanitized.pdf"
        pendingPdf = PendingPdf(
            fileName = filename,
            landscape = options.optBoolean("landscape", true),
            finished = finished,
        )
        // The name is only a suggestion in the system save dialog. The chosen URI arrives in
        // pdfDestinationLauncher.
        pdfDestinationLauncher.launch(filename)
    }

    /**
     * Offers a downloaded update, adding the release notes when they are non-blank. The update is
     * stored first so a return from the permission settings can retry it.
     */
    fun showUpdateReady(update: UpdateManager.ReadyUpdate) {
        if (isFinishing || isDestroyed) return
        pendingUpdate = update
        val notes = update.release.releaseNotes?.takeIf { it.isNotBlank() }
        val message = buildString {
            append(getString(R.string.update_ready_message, update.release.versionName))
            notes?.let { append("\n\n").append(it) }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.update_ready_title)
            .setMessage(message)
            .setPositiveButton(R.string.update_install) { _, _ -> requestInstall(update) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /**
     * Installing needs the unknown-sources permission. Without it the user is sent to settings,
     * and unknownSourcesLauncher retries on return. With it, the file's content URI goes to the
     * system installer with read access granted.
     */
    private fun requestInstall(update: UpdateManager.ReadyUpdate) {
        pendingUpdate = update
        if (!packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.update_permission_title)
                .setMessage(R.string.update_permission_message)
                .setPositiveButton(R.string.update_open_settings) { _, _ ->
                    unknownSourcesLauncher.launch(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                    )
                }
                .setNegativeButton(R.string.update_later, null)
                .show()
            return
        }
        val uri = updateManager.contentUri(update.file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE, uri).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_RETURN_RESULT, false)
        }
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * What the download listener collected, kept across the storage permission prompt.
     */
    private data class DownloadSpec(
        val url: String,
        val userAgent: String,
        val mimeType: String,
        val fileName: String,
    )

    /**
     * Name, orientation and bridge callback of a PDF save that is waiting for its destination.
     */
    private data class PendingPdf(
        val fileName: String,
        val landscape: Boolean,
        val finished: (JSONObject) -> Unit,
    )

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the URL and onCreate reads it back.
         */
        private const val STATE_URL = "athlos.currentUrl"
        private const val LOCAL_ASSET_PATH = "/__athlos_app_assets__/"
        private const val MAX_PICKED_MEDIA = 20
        private const val PAGE_LOAD_TIMEOUT_MS = 20_000L
        private const val UPDATE_INITIAL_DELAY_MS = 10_000L
        /**
         * 4 × 60 × 60 × 1000 = 14,400,000 ms, which is four hours.
         */
        private const val UPDATE_INTERVAL_MS = 4L * 60L * 60L * 1_000L
    }
}
