package com.altavan.ai;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
  /**
   * Request code for the camera permission asked for on a page's behalf;
   * onRequestPermissionsResult matches it to settle pendingCamera.
   */
  private static final int LIVE_CAMERA_PERMISSION = 104;
  /**
   * Main-looper handler: the timeouts, the health loop and every result posted from background
   * work run here, so views and flags are changed on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One worker for blocking work (pairing, content checks, activation, snapshot pruning), so tasks
   * run one at a time in submission order; onDestroy shuts it down.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final AppPolicy policy = new AppPolicy();
  private final NativeContentShellReset shellReset = new NativeContentShellReset();
  private WebView browser;
  private ImageChooser chooser;
  private BackupDownload backup;
  private LinearLayout loadingPanel;
  private TextView loadingText;
  private LinearLayout statusPanel;
  private TextView statusText;
  private LinearLayout authBanner;
  private TextView authOrigin;
  private LanConnection lan;
  private AutomaticConnection automatic;
  private NativeUpdates updates;
  private NativeContentUpdates contentUpdates;
  private UserAiAccounts userAi;
  private DriveReaderAuthorization driveAuthorization;
  private DriveReaderJobs driveJobs;
  private PoeReader poeReader;
  /**
   * True while a pairing or local check is outstanding; it blocks new checks, new pairing and the
   * connection dialog.
   */
  private boolean checking;
  /**
   * Set by the first successful local check and cleared by disconnected and restartContent; it
   * gates loading own pages, starting sign-in and trustedCurrent.
   */
  private boolean verified;
  private boolean resumed;
  /**
   * A page camera request parked while the system permission dialog is open; at most one is kept,
   * and an older one is denied first.
   */
  private PermissionRequest pendingCamera;
  private boolean destroyed;
  /**
   * Asks onPageFinished to remove the stored sign-in verifier from sessionStorage the next time an
   * own page finishes loading.
   */
  private boolean clearPkceOnReturn;
  /**
   * Background tasks capture this value and discard their result if it changed: pairWindows
   * increments it, and restartContent and onDestroy bump it, so a check still in flight is
   * ignored.
   */
  private int generation;
  /**
   * Action queued until the page reports its caches cleared; while non-null, a reset round is in
   * progress, further rounds are refused and local checks are not eligible.
   */
  private Runnable afterShellClear;

  /**
   * Fires 10 s after shellResetDeadline when no reply came: it abandons the round without running
   * the queued action, so the existing content stays in place.
   */
  private final Runnable shellTimeout = () -> {
    if (afterShellClear != null && !destroyed) {
      afterShellClear = null;
      shellReset.clear();
      showStatus("The app could not clear its old application cache. Your existing kitchen is kept. Close and reopen the app, then try again.");
    }
  };

  /**
   * Holds the build announced by the page and an epoch token; clear and defer invalidate it, so a
   * stale acknowledgement chain can detect that it is out of date.
   */
  private final NativeContentReadiness readiness = new NativeContentReadiness();
  /**
   * True from loadKitchen until the content is acknowledged; showLoading and showStatus clear it,
   * which also makes contentTimeout do nothing.
   */
  private boolean awaitingOwnedPage;
  /**
   * Guards the two-frame acknowledgement in contentReady so only one chain runs at a time.
   */
  private boolean hydrationScheduled;
  /**
   * Sticky: a check(true) that returns early because another check is running still makes the next
   * completed check load the kitchen.
   */
  private boolean localLoadRequested;
  /**
   * Armed for 45 s by loadKitchen and re-armed in onResume; firing while still waiting routes to
   * recoverContent.
   */
  private final Runnable contentTimeout = () -> {
    if (awaitingOwnedPage && !destroyed) {
      recoverContent("The updated kitchen did not finish opening. Your previous kitchen version was restored.");
    }
  };

  /**
   * Ticketed lifecycle for local checks: begin hands out a ticket or null, and owns and complete
   * decide whether a finished check is current, stale or must be repeated.
   */
  private final NativeLocalHealthLifecycle localHealth = new NativeLocalHealthLifecycle();

  /**
   * Runs immediately from onResume, then every 5 s while resumed. Removing the callback before
   * posting keeps only one pending copy, even when run() is called directly. An expired sign-in is
   * cancelled before the check runs.
   */
  private final Runnable health = new Runnable() {
    @Override public void run() {
      if (destroyed || !resumed) return;
      if (policy.expired(System.currentTimeMillis())) cancelAuthorization();
      check(false);
      handler.removeCallbacks(this);
      handler.postDelayed(this, 5_000);
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // While sign-in is active, back cancels it and returns to the kitchen instead of walking back
    // through the provider's pages.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (policy.active()) cancelAuthorization(); else goBackSafely();
      }
    });
    // Page contents cannot be inspected with remote debugging.
    WebView.setWebContentsDebuggingEnabled(false);

    // The layout is built in code: the sign-in banner on top, then a frame stacking the WebView,
    // the loading panel and the status panel. showLoading and showStatus decide which of these is
    // in front.
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(17, 25, 21));
    authBanner = new LinearLayout(this);
    authBanner.setOrientation(LinearLayout.VERTICAL);
    authBanner.setBackgroundColor(Color.rgb(255, 245, 207));
    authBanner.setVisibility(View.GONE);
    authOrigin = new TextView(this);
    authOrigin.setPadding(dp(12), dp(8), dp(12), 0);
    authBanner.addView(authOrigin);
    Button cancel = new Button(this);
    cancel.setText("Cancel sign-in");
    cancel.setOnClickListener(view -> cancelAuthorization());
    authBanner.addView(cancel);
    root.addView(authBanner);
    FrameLayout content = new FrameLayout(this);
    // Zero height with weight 1 lets the content frame take all the height the banner leaves.
    root.addView(content, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    browser = new WebView(this);
    content.addView(browser, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    loadingPanel = new LinearLayout(this);
    loadingPanel.setOrientation(LinearLayout.VERTICAL);
    loadingPanel.setGravity(Gravity.CENTER);
    loadingPanel.setPadding(dp(32), dp(32), dp(32), dp(32));
    loadingPanel.setBackgroundColor(Color.rgb(238, 243, 239));
    ImageView loadingHat = new ImageView(this);
    loadingHat.setImageResource(R.drawable.ic_launcher_foreground);
    loadingHat.setContentDescription(null);
    loadingPanel.addView(loadingHat,
        new LinearLayout.LayoutParams(dp(96), dp(96)));
    TextView loadingTitle = new TextView(this);
    loadingTitle.setText("Altavan AI");
    loadingTitle.setTextSize(22.0f);
    loadingTitle.setTextColor(Color.rgb(22, 129, 58));
    loadingTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    loadingTitle.setGravity(Gravity.CENTER);
    loadingPanel.addView(loadingTitle);
    loadingText = new TextView(this);
    loadingText.setText("Opening your kitchen…");
    loadingText.setTextSize(14.0f);
    loadingText.setGravity(Gravity.CENTER);
    loadingText.setPadding(0, dp(8), 0, dp(16));
    loadingPanel.addView(loadingText);
    ProgressBar spinner = new ProgressBar(this);
    spinner.setContentDescription("Opening Altavan AI");
    loadingPanel.addView(spinner,
        new LinearLayout.LayoutParams(dp(36), dp(36)));
    // The loading panel covers the WebView completely.
    content.addView(loadingPanel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    statusPanel = new LinearLayout(this);
    statusPanel.setOrientation(LinearLayout.VERTICAL);
    statusPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
    statusPanel.setBackgroundColor(Color.rgb(238, 243, 239));
    statusPanel.setVisibility(View.GONE);
    statusText = new TextView(this);
    statusText.setTextSize(18.0f);
    statusPanel.addView(statusText);
    Button retry = new Button(this);
    retry.setText("Try again");
    retry.setOnClickListener(v -> check(true));
    statusPanel.addView(retry);
    Button connectWindows = new Button(this);
    connectWindows.setText("Connect to Windows");
    connectWindows.setOnClickListener(v -> connectionOptions());
    statusPanel.addView(connectWindows);
    Button update = new Button(this);
    update.setText("Update Android System WebView");
    update.setOnClickListener(v -> openExternal(
        "https://play.google.com/store/apps/details?id=com.google.android.webview"));
    statusPanel.addView(update);
    Button chrome = new Button(this);
    chrome.setText("Update Chrome");
    chrome.setOnClickListener(v -> openExternal(
        "https://play.google.com/store/apps/details?id=com.android.chrome"));
    statusPanel.addView(chrome);
    content.addView(statusPanel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Padding the root by the system window insets keeps the banner and content clear of the
    // status and navigation bars; the insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      return insets;
    });

    browser.getSettings().setJavaScriptEnabled(true);
    browser.getSettings().setDomStorageEnabled(true);
    browser.getSettings().setUseWideViewPort(true);
    browser.getSettings().setLoadWithOverviewMode(true);
    browser.getSettings().setTextZoom(100);
    browser.getSettings().setSupportZoom(true);
    browser.getSettings().setBuiltInZoomControls(true);
    browser.getSettings().setDisplayZoomControls(false);
    // File URLs are refused, and mixed HTTP content is never loaded into HTTPS pages.
    browser.getSettings().setAllowFileAccess(false);
    browser.getSettings().setAllowContentAccess(true);
    browser.getSettings().setMixedContentMode(
        WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Appends an app marker with the version: "0.2.18-development" becomes "0.2.18", so the suffix
    // reads " AltavanAIAndroid/0.2.18". rendererSupported later reads the Chrome version from
    // this same string.
    browser.getSettings().setUserAgentString(
        browser.getSettings().getUserAgentString() + " AltavanAIAndroid/"
            + BuildConfig.VERSION_NAME.replace("-development", ""));
    // Multiple windows are enabled so target links reach onCreateWindow below, which decides where
    // they go; scripts cannot open windows automatically.
    browser.getSettings().setSupportMultipleWindows(true);
    browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    // Each message channel accepts only the local origin, the main frame and string messages;
    // without listener support none is registered.
    if (WebViewFeature.isFeatureSupported(
        WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // Connection channel: it also requires a resumed activity and a trusted page.
      // "connect-windows" opens the QR or link dialog, and any other text is forwarded to the
      // automatic connection.
      WebViewCompat.addWebMessageListener(browser, "AltavanAIConnection",
          Collections.singleton(AppPolicy.ORIGIN),
          (view, message, source, isMainFrame, reply) -> {
            if (!destroyed && resumed && isMainFrame
                && AppPolicy.isOwn(source.toString()) && trustedCurrent()
                && message.getType() == WebMessageCompat.TYPE_STRING) {
              String data = message.getData();
              if ("connect-windows".equals(data)) connectionOptions();
              else if (automatic != null) automatic.message(data);
            }
          });
      // This channel carries two protocols: replies to a shell cache reset, and "ready:<build>"
      // announcements from a loaded kitchen.
      WebViewCompat.addWebMessageListener(browser, "AltavanAIContentReady",
          Collections.singleton(AppPolicy.ORIGIN),
          (view, message, source, isMainFrame, reply) -> {
            if (destroyed || !isMainFrame
                || !AppPolicy.isOwn(source.toString())
                || message.getType() != WebMessageCompat.TYPE_STRING) return;
            String data = message.getData();
            // shellReset judges whether the data answers the current reset round, given the frame,
            // the origin, the current URL and whether the activity is resumed.
            NativeContentShellReset.Reply reset = shellReset.reply(data,
                isMainFrame, AppPolicy.isOwn(source.toString()),
                browser.getUrl(), resumed);
            // While a reset is pending, any recognised reply ends the round: both timeouts are
            // dropped, then the queued action runs on COMPLETE or a status is shown otherwise.
            // Returning here keeps reset replies from ever counting as readiness.
            if (afterShellClear != null
                && reset != NativeContentShellReset.Reply.NONE) {
              Runnable next = afterShellClear;
              afterShellClear = null;
              shellReset.clear();
              handler.removeCallbacks(shellTimeout);
              handler.removeCallbacks(contentTimeout);
              if (reset == NativeContentShellReset.Reply.COMPLETE) {
                next.run();
              } else {
                showStatus("The app could not clear its old application cache. Your existing kitchen is kept. Close and reopen the app, then try again.");
              }
              return;
            }
            // Readiness is accepted only from an own page whose text is exactly "ready:" plus the
            // expected build, while loadKitchen is waiting, the app is verified and no sign-in is
            // active. A page announcing any other build is ignored, and the 45 s timeout then
            // recovers.
            if (!AppPolicy.isOwn(browser.getUrl())
                || data == null
                || !data.equals("ready:" + NativeContentStore.expectedBuild())
                || !awaitingOwnedPage || !verified || policy.active()) return;
            readiness.ready(NativeContentStore.expectedBuild());
            contentReady();
          });
      // Updates channel: three fixed commands drive contentUpdates, and only while
      // allowNativeUpdates holds.
      WebViewCompat.addWebMessageListener(browser, "AltavanAIUpdates",
          Collections.singleton(AppPolicy.ORIGIN),
          (view, message, source, isMainFrame, reply) -> {
            if (!isMainFrame || !AppPolicy.isOwn(source.toString())
                || !allowNativeUpdates()
                || message.getType() != WebMessageCompat.TYPE_STRING) return;
            String data = message.getData();
            if ("check-updates".equals(data)) contentUpdates.check();
            else if ("get-update-status".equals(data)) contentUpdates.status();
            else if ("install-update".equals(data)) contentUpdates.install();
          });
    }
    // Runs before page scripts on the top window of the local origin, defining two protocol
    // version markers that cannot be changed or redefined.
    if (WebViewFeature.isFeatureSupported(
        WebViewFeature.DOCUMENT_START_SCRIPT)) {
      WebViewCompat.addDocumentStartJavaScript(browser,
          "if(window.top===window&&location.origin==='http://127.0.0.1:3093'){Object.defineProperty(window,'AltavanUserAiProtocolVersion',{value:1,writable:false,configurable:false});Object.defineProperty(window,'AltavanDriveReaderProtocolVersion',{value:1,writable:false,configurable:false});}",
          Collections.singleton(AppPolicy.ORIGIN));
      // Bundled scripts injected into every page of the local origin.
      for (String assetName : new String[] {
          "native-installed.js", "native-download-pin.js"
      }) {
        // Each bundled asset is read fully into memory and added as its own document-start script.
        // A missing asset shows a status message, but the loop and the rest of setup continue.
        try (InputStream input = getAssets().open(assetName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = input.read(buffer)) > 0) bytes.write(buffer, 0, read);
          WebViewCompat.addDocumentStartJavaScript(browser,
              bytes.toString("UTF-8"),
              Collections.singleton(AppPolicy.ORIGIN));
        } catch (IOException failure) {
          showStatus("Some app files are missing. Reinstall this development APK; your saved data is kept.");
        }
      }
    }
    chooser = new ImageChooser(this);
    // The backup download is given trustedCurrent as a check, so downloads follow the same trust
    // rule as the page.
    backup = new BackupDownload(this, browser, this::trustedCurrent);
    browser.setDownloadListener((url, userAgent, disposition, mime, size) ->
        backup.start(url, disposition, mime));
    browser.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        String value = request.getUrl().toString();
        // Own-origin requests, and requests that privateApi does not flag, return null, so WebView
        // fetches them normally. A flagged request from any other page gets a synthetic 403 JSON
        // answer with CORS headers for the local origin, so the page reads an error body instead
        // of a network failure.
        if (AppPolicy.isOwn(value) || !AppPolicy.privateApi(value)) return null;
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", AppPolicy.ORIGIN);
        headers.put("Access-Control-Allow-Credentials", "true");
        return new WebResourceResponse("application/json", "UTF-8", 403,
            "Forbidden", headers, new ByteArrayInputStream(
                ("{\"ok\":false,\"protocolVersion\":1,\"error\":" +
                    "{\"code\":\"forbidden\",\"message\":\"Connect this AI app to its own Windows household. Saved household data is not sent to another service.\"}}")
                    .getBytes(StandardCharsets.UTF_8)));
      }
      @Override public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        String value = request.getUrl().toString();
        // A subframe may load only own URLs, HTTPS URLs or about:blank, and anything else is
        // blocked; main-frame loads go through navigate along with their gesture flag.
        if (!request.isForMainFrame()) {
          return !AppPolicy.isOwn(value) && !AppPolicy.isHttps(value)
              && !"about:blank".equals(value);
        }
        return navigate(value, request.hasGesture());
      }
      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String value) {
        // Older callback path: only own URLs and about:blank load.
        return !AppPolicy.isOwn(value)
            && !"about:blank".equals(value);
      }
      @Override public void onPageStarted(WebView view, String value, Bitmap icon) {
        // Each new page invalidates readiness, so a ready message sent by the previous page cannot
        // be acknowledged for this one.
        readiness.clear();
        hydrationScheduled = false;
        // A navigation that shellReset counts as interrupting a pending round ends it without
        // running the queued action.
        if (shellReset.navigation() && afterShellClear != null) {
          afterShellClear = null;
          handler.removeCallbacks(shellTimeout);
          showStatus("The application cache reset was interrupted. Close and reopen the app, then try again. Your saved kitchen is kept.");
        }
        // Camera and file chooser requests end with the page; updates and automatic connection
        // stop only when leaving the own origin.
        cancelPendingCamera();
        if (chooser != null) chooser.cancel();
        if (updates != null && !AppPolicy.isOwn(value)) updates.cancel();
        if (contentUpdates != null && !AppPolicy.isOwn(value))
          contentUpdates.cancel();
        if (automatic != null && !AppPolicy.isOwn(value)) automatic.pause();
      }
      @Override public void onPageFinished(WebView view, String value) {
        // Runs once after a sign-in ends or is cancelled, removing the stored verifier key from
        // the page's sessionStorage.
        if (AppPolicy.isOwn(value) && clearPkceOnReturn) {
          clearPkceOnReturn = false;
          browser.evaluateJavascript(
              "sessionStorage.removeItem('altavan-ai.openrouter.pkce.v1');",
              null);
        }
        // The dedicated reset page loaded by resetShellBeforeStartup starts the round here.
        // Requiring the finished URL to equal the current URL keeps the script from running after
        // a redirect away.
        if (afterShellClear != null
            && "http://127.0.0.1:3093/__native-content-reset".equals(value)
            && value.equals(browser.getUrl())) {
          shellReset.begin(value);
          browser.evaluateJavascript(shellResetScript(), null);
          shellResetDeadline();
        }
        // Automatic connection and drive jobs resume only when the page that finished is trusted
        // and the activity is in front.
        if (automatic != null && resumed && trustedCurrent())
          automatic.resume();
        if (driveJobs != null && resumed && trustedCurrent())
          driveJobs.restore();
      }
      @Override public void onReceivedSslError(
          WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load; the page never proceeds past it.
        handler.cancel();
        Toast.makeText(MainActivity.this,
            "The website's security certificate could not be verified.",
            Toast.LENGTH_LONG).show();
      }
      @Override public void onReceivedError(
          WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame failure of an own page triggers recovery; failures of subresources and
        // other sites are ignored.
        if (request.isForMainFrame() && AppPolicy.isOwn(request.getUrl().toString())) {
          recoverContent("The updated kitchen could not open.");
        }
      }
    });
    browser.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view,
          ValueCallback<Uri[]> callback, FileChooserParams parameters) {
        // An untrusted page gets a null result, which cancels its chooser, and true, so WebView
        // shows no chooser of its own.
        if (!trustedCurrent()) { callback.onReceiveValue(null); return true; }
        stopVideo();
        return chooser.open(callback, parameters);
      }
      @Override public void onPermissionRequest(PermissionRequest request) {
        camera(request);
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Dropping the parked request when the page withdraws it keeps cancelPendingCamera from
        // denying a request that has already ended.
        if (pendingCamera == request) pendingCamera = null;
      }
      @Override public boolean onCreateWindow(
          WebView view, boolean dialog, boolean gesture, Message message) {
        // New windows are never shown. A throwaway WebView catches the first URL, redirect sends
        // it to the main browser during a valid sign-in (HTTPS or a matching callback) or for an
        // image on a trusted page, or to an external browser for HTTPS after a gesture, and
        // otherwise drops it. The popup is destroyed in every case.
        WebView popup = new WebView(MainActivity.this);
        popup.setWebViewClient(new WebViewClient() {
          private void redirect(String value) {
            if (policy.active()
                && !policy.expired(System.currentTimeMillis())
                && (AppPolicy.isHttps(value)
                    || policy.matchesCallback(value, System.currentTimeMillis()))) {
              browser.loadUrl(value);
            } else if (trustedCurrent() && AppPolicy.isImage(value)) {
              browser.loadUrl(value);
            } else if (gesture && AppPolicy.isHttps(value)) {
              openExternal(value);
            }
            popup.destroy();
          }

          @Override public boolean shouldOverrideUrlLoading(
              WebView view, WebResourceRequest request) {
            redirect(request.getUrl().toString());
            return true;
          }

          @SuppressWarnings("deprecation")
          @Override public boolean shouldOverrideUrlLoading(WebView view, String value) {
            redirect(value);
            return true;
          }
        });
        // The popup is handed over through the transport, and sending the message lets WebView
        // start loading into it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
        transport.setWebView(popup);
        message.sendToTarget();
        return true;
      }
    });
    // Each account service gets a callback that opens its external sign-in page; those callbacks
    // check the address before anything opens.
    userAi = new UserAiAccounts(new UserAiCredentialStore(this),
        new UserAiTransport(), this::openUserAiAuthorization);
    driveAuthorization = new DriveReaderAuthorization(this,
        () -> !destroyed && trustedCurrent());
    // Drive jobs get their own single-thread executor and an elapsed-realtime clock, independent
    // of the activity's worker.
    driveJobs = new DriveReaderJobs(new DriveReaderStore(this),
        driveAuthorization, new DriveReaderTransport(),
        () -> android.os.SystemClock.elapsedRealtime(),
        Executors.newSingleThreadExecutor());
    poeReader = new PoeReader(new PoeReaderStore(this),
        new UserAiTransport(), this::openPoeReaderAuthorization);
    // One LanConnection is shared by pairing, local checks, native updates and the automatic
    // connection.
    lan = new LanConnection(this, null, null, userAi,
        new DriveReaderEndpoint(driveJobs), new PoeReaderEndpoint(poeReader));
    updates = new NativeUpdates(this, lan);
    contentUpdates = new NativeContentUpdates(this);
    // The automatic connection may reach the page only through these events: trusted gates
    // everything, prepare releases the camera and chooser before the connection UI, and emit
    // dispatches a JSON event only on a trusted page.
    automatic = new AutomaticConnection(this, lan,
        new AutomaticConnection.Events() {
          @Override public boolean trusted() {
            return resumed && !destroyed && trustedCurrent();
          }

          @Override public void prepare() {
            stopVideo();
            cancelPendingCamera();
            if (chooser != null) chooser.cancel();
          }

          @Override public void emit(JSONObject event) {
            if (trusted()) browser.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('altavan-ai-connect',{detail:" + event.toString() + "}));",
                null);
          }

          @Override public void legacyQr() { connectionOptions(); }
        });
  }

  /**
   * Returns true to block the load and false to let WebView load it. Order matters: an expired
   * sign-in is cancelled first, a stray callback is blocked, then the active sign-in rules apply,
   * then a new sign-in may start, and only after that come own pages, images and external HTTPS.
   */
  private boolean navigate(String value, boolean gesture) {
    long now = System.currentTimeMillis();
    if (policy.expired(now)) {
      cancelAuthorization();
      return true;
    }
    // A callback URL with no active sign-in is always blocked, so a replayed callback cannot land.
    if (AppPolicy.isCallback(value) && !policy.active()) return true;
    // During sign-in, external HTTPS loads in place and the banner shows its origin, while other
    // schemes are blocked. An own URL ends sign-in: a callback must match the policy or it is
    // blocked and sign-in stays active, and any other own URL counts as abandoning it and clears
    // the verifier.
    if (policy.active()) {
      if (!AppPolicy.isOwn(value)) {
        if (AppPolicy.isHttps(value)) {
          showAuthOrigin(value);
          return false;
        }
        return true;
      }
      if (AppPolicy.isCallback(value)) {
        if (!policy.matchesCallback(value, now)) return true;
      } else {
        clearPkceOnReturn = true;
      }
      policy.cancel();
      authBanner.setVisibility(View.GONE);
    }
    // policy.begin decides, from the target and the current page, whether this navigation starts a
    // sign-in; if it does, the camera and chooser are released and the banner is shown.
    if (verified && policy.begin(value, browser.getUrl(), now)) {
      cancelPendingCamera();
      chooser.cancel();
      showAuthOrigin(value);
      return false;
    }
    // Precedence is (verified and own) or about:blank, so about:blank loads even before
    // verification.
    if (verified && AppPolicy.isOwn(value) || "about:blank".equals(value)) return false;
    if (trustedCurrent() && AppPolicy.isImage(value)) return false;
    // An HTTPS link tapped by the user opens in an external browser; in-app, the load is blocked
    // either way.
    if (gesture && AppPolicy.isHttps(value)) openExternal(value);
    return true;
  }

  private void showAuthOrigin(String value) {
    // Only the origin from visibleOrigin is shown, not the full sign-in address.
    authOrigin.setText("Connect your AI account: " + AppPolicy.visibleOrigin(value));
    authBanner.setVisibility(View.VISIBLE);
  }

  /**
   * Returns to the kitchen only when verified, otherwise the current page stays; the verifier is
   * cleared on the next own page.
   */
  private void cancelAuthorization() {
    clearPkceOnReturn = true;
    policy.cancel();
    authBanner.setVisibility(View.GONE);
    cancelPendingCamera();
    if (verified) browser.loadUrl(appAddress());
  }

  /**
   * Central trust gate: verification succeeded, no sign-in is active, and the WebView currently
   * shows an own URL.
   */
  private boolean trustedCurrent() {
    return verified && !policy.active() && AppPolicy.isOwn(browser.getUrl());
  }

  void publishNativeUpdateStatus(JSONObject detail) {
    // detail is spliced into the script as a JSON object literal and dispatched as a page event,
    // only while updates are allowed.
    if (allowNativeUpdates()) browser.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('altavan-ai-update-status',{detail:"
            + detail.toString() + "}));", null);
  }

  boolean nativeUpdateActionInProgress() {
    return updates != null && updates.actionInProgress();
  }

  void stopNativeUpdateNotice() {
    if (updates != null) updates.stopNotice();
  }

  void checkNativePrerequisite(boolean install) {
    if (allowNativeUpdates()) {
      // true runs an update check and false only reports status; nothing happens unless updates
      // are allowed.
      if (install) updates.check();
      else updates.status();
    }
  }

  boolean allowNativeUpdates() {
    return resumed && !destroyed && updates != null && trustedCurrent();
  }

  private void camera(PermissionRequest request) {
    // Requests without video capture are denied outright, and so are requests the policy rejects
    // for this page and origin. If the system permission is already granted, the request is
    // granted at once; otherwise it is parked and the dialog is shown.
    boolean video = Arrays.asList(request.getResources())
        .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    if (!video || !policy.cameraAllowed(browser.getUrl(),
        request.getOrigin().toString(), verified, System.currentTimeMillis())) {
      request.deny();
      return;
    }
    if (checkSelfPermission(Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
      request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    } else {
      cancelPendingCamera();
      pendingCamera = request;
      requestPermissions(new String[] {Manifest.permission.CAMERA},
          LIVE_CAMERA_PERMISSION);
    }
  }

  private void cancelPendingCamera() {
    if (pendingCamera == null) return;
    // deny may throw when the request has already ended; either way the slot is cleared.
    try { pendingCamera.deny(); } catch (RuntimeException ignored) {}
    pendingCamera = null;
  }

  @Override public void onRequestPermissionsResult(
      int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // An empty result array, as when the dialog is dismissed, counts as a denial.
    boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    // Results for ImageChooser.PERMISSION go to the chooser and count as granted only while the
    // page is still trusted.
    if (code == ImageChooser.PERMISSION) chooser.permission(granted && trustedCurrent());
    if (code == LIVE_CAMERA_PERMISSION && pendingCamera != null) {
      PermissionRequest request = pendingCamera;
      pendingCamera = null;
      // The policy is checked again after the dialog, because the page may have changed while it
      // was open.
      if (granted && policy.cameraAllowed(browser.getUrl(),
          request.getOrigin().toString(), verified, System.currentTimeMillis())) {
        request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
      } else {
        request.deny();
      }
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Results are dispatched in order: drive authorization first, then the fixed codes, then the
    // backup, and the chooser last. ConnectionCodeScannerActivity.REQUEST is the scanner started in
    // connectionOptions.
    if (driveAuthorization != null && driveAuthorization.result(code, result, data))
      return;
    if (code == NativeUpdates.INSTALL_PERMISSION) return;
    if (code == NativeUpdates.INSTALL_CONFIRMATION) {
      if (updates != null) updates.installResult();
      return;
    }
    if (code == ConnectionCodeScannerActivity.REQUEST) {
      if (result == RESULT_OK && data != null) {
        pairWindows(data.getStringExtra("connectionCode"));
      }
      return;
    }
    if (backup.result(code, result, data)) return;
    // If the page is no longer trusted, the chooser is cancelled before its result arrives.
    if (!trustedCurrent()) chooser.cancel();
    chooser.result(code, result, data);
  }

  private void connectionOptions() {
    // pairWindows would refuse while a check runs, so the dialog is not shown at all.
    if (checking) {
      Toast.makeText(this, "Finishing the connection check…", Toast.LENGTH_SHORT).show();
      return;
    }
    // Video and camera are released before the scanner or paste dialog takes over.
    stopVideo();
    cancelPendingCamera();
    new AlertDialog.Builder(this)
        .setTitle("Use a Windows connection QR instead")
        .setMessage("Use this exception only when automatic connection is unavailable or the other AI app is an older version. Scan a fresh code from your own Windows Altavan AI. This method does not use the new matching safety words.")
        .setPositiveButton("Scan connection code", (d, w) ->
            startActivityForResult(new Intent(this, ConnectionCodeScannerActivity.class),
                ConnectionCodeScannerActivity.REQUEST))
        .setNeutralButton("Paste connection link", (d, w) -> {
          EditText input = new EditText(this);
          input.setSingleLine(true);
          input.setHint("altavan-ai://connect?data=…");
          input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
              | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          new AlertDialog.Builder(this)
              .setTitle("Paste Windows connection link")
              .setView(input)
              .setPositiveButton("Connect", (inner, ignored) ->
                  pairWindows(input.getText().toString().trim()))
              .setNegativeButton("Cancel", null)
              .show();
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  /**
   * Ignored while busy or destroyed. Increments generation so any check in flight is discarded; on
   * the worker, a pairing error or a not-ready connection becomes a status message, and success
   * runs check(true), which loads the kitchen.
   */
  private void pairWindows(String link) {
    if (checking || destroyed) return;
    checking = true;
    int token = ++generation;
    showLoading("Connecting your household…");
    network.execute(() -> {
      String error = null;
      try {
        lan.pair(link);
        if (!lan.ready()) error = lan.message();
      } catch (Exception exception) {
        error = exception.getMessage();
      }
      // Copied into an effectively final local so the posted lambda can capture it.
      String result = error;
      handler.post(() -> {
        checking = false;
        if (destroyed || token != generation) return;
        if (result != null) showStatus(result); else check(true);
      });
    });
  }

  /**
   * Local checks wait while paused, signing in, resetting caches, waiting for an acknowledgement
   * or running a native update action.
   */
  private boolean localCheckEligible() {
    return resumed && !destroyed && !policy.active()
        && afterShellClear == null && !awaitingOwnedPage
        && !nativeUpdateActionInProgress();
  }

  private void check(boolean prepare) {
    if (destroyed) return;
    // prepare is recorded before the early returns so a requested load is not lost.
    localLoadRequested |= prepare;
    if (checking || !localCheckEligible()) return;
    if (!rendererSupported()) {
      showStatus("This phone's Android System WebView is too old to display Altavan AI. Update Android System WebView and Chrome, then try again. Your saved app data is kept.");
      return;
    }
    // A null ticket means the lifecycle refused to start a check now.
    NativeLocalHealthLifecycle.Ticket ticket = localHealth.begin(true);
    if (ticket == null) return;
    checking = true;
    int token = generation;
    if (prepare) showLoading("Opening your kitchen…");
    network.execute(() -> {
      boolean valid = false;
      try {
        NativeContentStore.obtain(this);
        valid = lan.localReady();
      } catch (Exception ignored) { }
      boolean localValid = valid;
      handler.post(() -> {
        // Ownership is tested before checking is cleared, so a stale ticket cannot clear the flag
        // of a newer check.
        if (!localHealth.owns(ticket)) return;
        checking = false;
        NativeLocalHealthLifecycle.Completion action = localHealth.complete(ticket);
        // A changed generation means pairing, restart or destruction happened meanwhile, and the
        // result is dropped.
        if (destroyed || token != generation) return;
        if (action == NativeLocalHealthLifecycle.Completion.RECHECK) {
          check(false);
          return;
        }
        if (action != NativeLocalHealthLifecycle.Completion.CURRENT
            || !localCheckEligible()) return;
        if (!localValid) {
          disconnected();
          return;
        }
        // Only the first success or an explicit request loads the kitchen, so routine 5 s checks
        // on a verified app change nothing visible.
        boolean becameReady = !verified;
        verified = true;
        boolean load = localLoadRequested;
        localLoadRequested = false;
        if (load || becameReady) {
          showLoading("Opening your kitchen…");
          try {
            NativeContentStore store = NativeContentStore.obtain(this);
            // When the store asks for a shell reset, the reset page runs first; the store is
            // marked complete and the kitchen loaded only after a COMPLETE reply.
            if (store.shellResetRequired()) {
              resetShellBeforeStartup(() -> {
                store.shellResetComplete();
                loadKitchen();
              });
            } else {
              loadKitchen();
            }
          } catch (Exception stateFailure) {
            // A store failure is treated like a failed local check.
            disconnected();
          }
        }
      });
    });
  }

  private void loadKitchen() {
    // Readiness is cleared before loading so only the new page's announcement counts, and the 45 s
    // timeout is re-armed.
    readiness.clear();
    hydrationScheduled = false;
    awaitingOwnedPage = true;
    browser.loadUrl(appAddress());
    handler.removeCallbacks(contentTimeout);
    handler.postDelayed(contentTimeout, 45_000);
  }

  private String shellResetScript() {
    // The script unregisters this origin's service workers and deletes caches with the two app
    // prefixes, then posts "shell-cleared:" plus the nonce, or "shell-failed:" plus the nonce on
    // any rejection. The nonce ties the reply to this round.
    String nonce = shellReset.nonce();
    return "(async()=>{if(navigator.serviceWorker){"
        + "for(const r of await navigator.serviceWorker.getRegistrations()){"
        + "if(new URL(r.scope).origin===location.origin)await r.unregister();}}"
        + "if(window.caches){for(const n of await caches.keys()){"
        + "if(n.startsWith('altavan-ai-shell-')||n.startsWith('altavan-ai-assets-'))"
        + "await caches.delete(n);}}"
        + "window.AltavanAIContentReady.postMessage('shell-cleared:" + nonce + "');"
        + "})().catch(()=>{window.AltavanAIContentReady.postMessage("
        + "'shell-failed:" + nonce + "');});";
  }

  private void resetShellBeforeStartup(Runnable action) {
    // Refused while a round is pending; it loads the dedicated reset page, and onPageFinished runs
    // the script there.
    if (afterShellClear != null) return;
    afterShellClear = action;
    shellReset.clear();
    browser.loadUrl("http://127.0.0.1:3093/__native-content-reset");
    shellResetDeadline();
  }

  private void shellResetDeadline() {
    // Replaces any earlier deadline, so each round or resume gets a fresh 10 s.
    handler.removeCallbacks(shellTimeout);
    handler.postDelayed(shellTimeout, 10_000);
  }

  private boolean canAcknowledgeContent(long epoch) {
    // Acknowledgement needs all of these: still waiting, the epoch and expected build current,
    // resumed, the WebView visible in a visible window, window focus, and a trusted own page.
    return !destroyed && awaitingOwnedPage && browser != null
        && readiness.eligible(epoch, NativeContentStore.expectedBuild(),
        resumed, browser.getWindowVisibility() == View.VISIBLE
            && browser.getVisibility() == View.VISIBLE,
        hasWindowFocus(), verified && !policy.active()
            && AppPolicy.isOwn(browser.getUrl()));
  }

  private void contentReady() {
    long epoch = readiness.token();
    // Called from the ready message, from regaining focus and from onResume; the flag stops a
    // second chain from starting.
    if (hydrationScheduled || !canAcknowledgeContent(epoch)) return;
    hydrationScheduled = true;
    loadingPanel.setVisibility(View.GONE);
    statusPanel.setVisibility(View.GONE);
    browser.setVisibility(View.VISIBLE);
    // Wait two animation frames so the page has actually been drawn.
    browser.postOnAnimation(() -> {
      if (!canAcknowledgeContent(epoch)) {
        // The flag is reset only when no newer epoch has begun, so a failed old chain cannot
        // release a newer one.
        if (epoch == readiness.token()) hydrationScheduled = false;
        return;
      }
      browser.postOnAnimation(() -> {
        if (!canAcknowledgeContent(epoch)) {
          if (epoch == readiness.token()) hydrationScheduled = false;
          return;
        }
        try {
          NativeContentStore store = NativeContentStore.obtain(this);
          // acknowledge returns true when a new build was activated; obsolete snapshots are then
          // pruned on the worker.
          boolean activated = store.acknowledge(readiness.build());
          if (activated) network.execute(store::pruneObsoleteSnapshots);
          awaitingOwnedPage = false;
          hydrationScheduled = false;
          readiness.clear();
          handler.removeCallbacks(contentTimeout);
          if (activated) Toast.makeText(this,
              "Update complete. Your kitchen is ready.", Toast.LENGTH_LONG).show();
        } catch (Exception exception) {
          // A failed acknowledgement takes the rollback path in recoverContent.
          hydrationScheduled = false;
          recoverContent("The updated kitchen could not be confirmed.");
        }
      });
    });
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Losing focus defers readiness; regaining it while resumed retries the acknowledgement.
    if (!focused) {
      readiness.defer();
      hydrationScheduled = false;
    } else if (resumed) contentReady();
  }

  /**
   * Like Runnable, but allowed to throw; restartContent runs it on the worker.
   */
  private interface ContentAction {
    void run() throws Exception;
  }

  void activateContentUpdate(NativeContentStore store,
      NativeContentManifest manifest, NativeContentStore.Current current)
      throws Exception {
    // Refused while a file export is saving; the message is thrown to the caller.
    if (backup.saving()) throw new IOException(
        "Finish exporting your file, then choose Update again.");
    // Caches are cleared first. Activation runs only if, by then, the activity is still resumed,
    // the page trusted and current still valid.
    clearShellThen(() -> {
      if (resumed && !destroyed && trustedCurrent() && current.valid()) {
        restartContent(() -> store.activate(manifest));
      }
    });
  }

  /**
   * Tears down everything tied to the page, bumps generation, blanks the WebView and runs the
   * action on the worker. The activity is recreated after success and after failure alike, so a
   * fresh instance starts from the store's state.
   */
  private void restartContent(ContentAction action) {
    stopVideo();
    cancelPendingCamera();
    chooser.cancel();
    if (automatic != null) automatic.close();
    if (updates != null) updates.cancel();
    if (contentUpdates != null) contentUpdates.cancel();
    if (lan != null) lan.close();
    generation++;
    checking = false;
    verified = false;
    browser.stopLoading();
    browser.loadUrl("about:blank");
    showLoading("Opening the verified kitchen…");
    network.execute(() -> {
      try {
        action.run();
        handler.post(() -> { if (!destroyed) recreate(); });
      } catch (Exception exception) {
        handler.post(() -> {
          if (destroyed) return;
          Toast.makeText(this,
              "The content update was not activated. Your previous kitchen version is kept.",
              Toast.LENGTH_LONG).show();
          recreate();
        });
      }
    });
  }

  /**
   * Unlike resetShellBeforeStartup, this runs the script on the page already loaded, stopping any
   * load first.
   */
  private void clearShellThen(Runnable action) {
    if (afterShellClear != null) return;
    afterShellClear = action;
    shellReset.begin(browser.getUrl());
    browser.stopLoading();
    browser.evaluateJavascript(shellResetScript(), null);
    shellResetDeadline();
  }

  private void recoverContent(String message) {
    if (destroyed) return;
    handler.removeCallbacks(contentTimeout);
    try {
      NativeContentStore store = NativeContentStore.obtain(this);
      // With an update pending, caches are cleared, then the previous build is restored and
      // snapshots pruned before a restart. Otherwise, or if the store fails, only a status is
      // shown.
      if (store.pending()) {
        clearShellThen(() -> restartContent(() -> {
          store.rollback();
          store.pruneObsoleteSnapshots();
        }));
        return;
      }
    } catch (Exception ignored) { }
    showStatus("The kitchen did not finish opening. Close and reopen the app, then try again. Your saved kitchen and photos are kept.");
  }

  private boolean rendererSupported() {
    // Reads the Chrome major version from the user agent: "Chrome/110.0" gives 110, which is below
    // 111 and fails; a user agent without a Chrome token also fails.
    java.util.regex.Matcher match = java.util.regex.Pattern.compile("Chrome/(\\d+)")
        .matcher(browser.getSettings().getUserAgentString());
    return match.find() && Integer.parseInt(match.group(1)) >= 111;
  }

  private String appAddress() {
    // The version parameter reads "0.2.18", matching the user agent suffix.
    return "http://127.0.0.1:3093/framework?altavanAndroidVersion="
        + BuildConfig.VERSION_NAME.replace("-development", "")
        + "&altavanAndroidVersionCode=" + BuildConfig.VERSION_CODE
        + "&altavanAndroidUpdateFlow=0"
        + "&altavanAndroidStartup=1";
  }

  /**
   * Drops verification and any sign-in, releases page resources and interrupts a running export;
   * the status mentions the export only if one was saving.
   */
  private void disconnected() {
    stopVideo();
    verified = false;
    policy.cancel();
    authBanner.setVisibility(View.GONE);
    cancelPendingCamera();
    chooser.cancel();
    boolean savingBackup = backup.saving();
    backup.cancel();
    showStatus("The kitchen on this phone could not open. Tap Try again. "
        + "Your saved kitchen and queued photos are kept."
        + (savingBackup ? " A file export was interrupted; export again and do not rely on its partial file." : ""));
  }

  /**
   * Shows the loading panel over a visible WebView and clears awaitingOwnedPage; loadKitchen sets
   * it again after this runs.
   */
  private void showLoading(String message) {
    awaitingOwnedPage = false;
    loadingText.setText(message);
    statusPanel.setVisibility(View.GONE);
    loadingPanel.setVisibility(View.VISIBLE);
    browser.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the WebView behind the status panel and clears the waiting flag, so a pending
   * contentTimeout does nothing.
   */
  private void showStatus(String message) {
    awaitingOwnedPage = false;
    loadingPanel.setVisibility(View.GONE);
    statusText.setText(message);
    statusPanel.setVisibility(View.VISIBLE);
    browser.setVisibility(View.GONE);
  }

  private void openExternal(String value) {
    // Only HTTPS leaves the app; when no activity can handle the intent, a dialog is shown
    // instead.
    if (!AppPolicy.isHttps(value)) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
    } catch (RuntimeException exception) {
      new AlertDialog.Builder(this)
          .setMessage("No browser could open this link. Install or update Chrome, then try again.")
          .setPositiveButton("OK", null)
          .show();
    }
  }

  private void openUserAiAuthorization(String value) throws Exception {
    Uri uri = Uri.parse(value);
    // Accepts only the exact https host and path with no explicit port; anything else throws
    // before a browser opens.
    if (!"https".equals(uri.getScheme())
        || !"auth.openai.com".equals(uri.getHost())
        || uri.getPort() != -1
        || !"/api/accounts/authorize".equals(uri.getPath())) {
      throw new IOException("Unsupported sign-in address.");
    }
    openExternalAuthorization(uri);
  }

  private void openPoeReaderAuthorization(String value) throws Exception {
    // Checks the raw parts with java.net.URI and also rejects user info and fragments.
    java.net.URI uri = new java.net.URI(value);
    if (!"https".equals(uri.getScheme())
        || !"poe.com".equals(uri.getHost())
        || uri.getPort() != -1
        || uri.getRawUserInfo() != null
        || uri.getRawFragment() != null
        || !"/oauth/authorize".equals(uri.getRawPath())) {
      throw new IOException("Unsupported sign-in address.");
    }
    openExternalAuthorization(Uri.parse(value));
  }

  /**
   * Posts the launch to the main thread and waits up to 5 s. It throws if the wait times out, the
   * page is not trusted, or startActivity fails. The posted task can only run on the main thread,
   * so this wait works when the caller is on another thread.
   */
  private void openExternalAuthorization(Uri uri) throws Exception {
    java.util.concurrent.CountDownLatch done =
        new java.util.concurrent.CountDownLatch(1);
    java.util.concurrent.atomic.AtomicBoolean opened =
        new java.util.concurrent.atomic.AtomicBoolean();
    handler.post(() -> {
      try {
        if (!destroyed && resumed && trustedCurrent()) {
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
          opened.set(true);
        }
      } catch (RuntimeException ignored) {
      } finally {
        done.countDown();
      }
    });
    if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)
        || !opened.get()) throw new IOException("The sign-in browser could not open.");
  }

  private int dp(int value) {
    // Converts dp to pixels, for example dp(12) at density 2.75 gives 33.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void goBackSafely() {
    stopVideo();
    cancelPendingCamera();
    if (chooser != null) chooser.cancel();
    if (browser != null && verified) {
      // Walks history backwards to the nearest own entry that is not a callback and jumps by a
      // negative offset, for example index 2 from current index 5 gives goBackOrForward(-3). With
      // no such entry, or before verification, the activity finishes.
      WebBackForwardList history = browser.copyBackForwardList();
      for (int index = history.getCurrentIndex() - 1; index >= 0; index--) {
        if (AppPolicy.isOwn(history.getItemAtIndex(index).getUrl())
            && !AppPolicy.isCallback(history.getItemAtIndex(index).getUrl())) {
          browser.goBackOrForward(index - history.getCurrentIndex());
          return;
        }
      }
    }
    finish();
  }

  private void stopVideo() {
    if (browser != null && AppPolicy.isOwn(browser.getUrl())) {
      // Stops every media track of every video element and fires 'ended' so page code sees the
      // stream end; this runs only on own pages.
      browser.evaluateJavascript(
          "document.querySelectorAll('video').forEach(v=>{const s=v.srcObject;if(s&&s.getTracks)s.getTracks().forEach(t=>{t.stop();t.dispatchEvent(new Event('ended'));});v.srcObject=null;});", null);
    }
  }

  @Override protected void onPause() {
    // resumed is cleared first so callbacks that fire later see the paused state; contentTimeout
    // is re-armed in onResume if the kitchen is still waiting.
    resumed = false;
    localHealth.pause();
    handler.removeCallbacks(health);
    if (driveAuthorization != null) driveAuthorization.pause();
    if (driveJobs != null) driveJobs.background();
    readiness.defer();
    hydrationScheduled = false;
    handler.removeCallbacks(shellTimeout);
    handler.removeCallbacks(contentTimeout);
    if (automatic != null) automatic.pause();
    if (updates != null) updates.pause();
    if (contentUpdates != null) contentUpdates.pause();
    stopVideo();
    if (browser != null) browser.onPause();
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (driveAuthorization != null) driveAuthorization.resume();
    if (driveJobs != null && trustedCurrent()) driveJobs.restore();
    // The content timeout restarts with a full 45 s if the kitchen is still waiting.
    if (awaitingOwnedPage) handler.postDelayed(contentTimeout, 45_000);
    if (browser != null) {
      browser.onResume();
      // A pending reset reruns its script if the WebView is still on the round's page, and gets a
      // fresh deadline either way.
      if (afterShellClear != null) {
        if (shellReset.matches(browser.getUrl())) {
          browser.evaluateJavascript(shellResetScript(), null);
        }
        shellResetDeadline();
      }
    }
    if (updates != null) updates.resume();
    if (contentUpdates != null) contentUpdates.resume();
    if (automatic != null && trustedCurrent()) automatic.resume();
    // Retries the acknowledgement, then restarts the health loop immediately when the lifecycle
    // allows.
    contentReady();
    if (localHealth.resume()) {
      handler.removeCallbacks(health);
      health.run();
    }
  }

  @Override protected void onDestroy() {
    stopVideo();
    // destroyed and generation are set before anything closes, so posted results are dropped;
    // removeCallbacksAndMessages(null) clears all pending handler work, and the WebView is
    // destroyed last.
    destroyed = true;
    localHealth.close();
    generation++;
    handler.removeCallbacksAndMessages(null);
    if (automatic != null) automatic.close();
    if (updates != null) updates.close();
    if (contentUpdates != null) contentUpdates.close();
    if (driveAuthorization != null) driveAuthorization.close();
    if (driveJobs != null) driveJobs.close();
    if (userAi != null) userAi.close();
    if (poeReader != null) poeReader.close();
    if (lan != null) lan.close();
    network.shutdownNow();
    cancelPendingCamera();
    if (chooser != null) chooser.cancel();
    if (backup != null) backup.cancel();
    if (browser != null) browser.destroy();
    super.onDestroy();
  }
}
