/*
 * Hosts a single WebView that loads a role-specific page on one fixed HTTPS host, with the role
 * read from the app's manifest meta-data and passed as a query parameter. A WebViewClient decides
 * which navigations stay in the view, hands one student path to an outside app, and replaces
 * failed main-frame loads with an inline retry page. For the teacher role only, a WebChromeClient
 * sends page file inputs through chooseLessonMedia, which starts a camera or picker activity.
 * onActivityResult then returns the chosen or captured URIs through the stored callback. Back
 * presses either step back in history or click a back control inside the page.
 */
package cn.mitator.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class MainActivity extends Activity {
    /**
     * One request code serves both the capture and the picker launches, so onActivityResult
     * handles either result the same way.
     */
    private static final int CHOOSE_LESSON_MEDIA = 31;
    private static final String HOST = "mitator.example";

    private WebView web;
    /**
     * Holds the page's outstanding file request while a camera or picker activity is running, and
     * is cleared once answered.
     */
    private ValueCallback<Uri[]> pendingMedia;
    /**
     * Content URI the camera is told to write into; null when the picker is used or the camera
     * could not be started.
     */
    private Uri captureUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String role;
        try {
            // The code tests for "teacher" and "student"; any other value only changes the app
            // parameter of the start URL.
            role = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData
                    .getString("mitator.role");
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        final String start = "https://" + HOST + "/mitator/?app=" + role + "&live=1";
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        // Content-scheme URLs are allowed only for the teacher role, the same role that gets the
        // file chooser below.
        web.getSettings().setAllowContentAccess("teacher".equals(role));
        if ("teacher".equals(role)) {
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(
                        WebView ignored,
                        ValueCallback<Uri[]> callback,
                        FileChooserParams params
                ) {
                    return chooseLessonMedia(callback, params);
                }
            });
        }
        web.setWebViewClient(new WebViewClient() {
            // Only pages under /mitator/ (and, for teachers, the login pages) stay in the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView ignored,
                    WebResourceRequest request
            ) {
                Uri uri = request.getUrl();
                // Returning true cancels the load, so any non-HTTPS URL or other host is dropped
                // without being opened anywhere.
                if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) {
                    return true;
                }
                String path = uri.getPath();
                // A top-level student navigation to /tavus/learn/ goes to an outside app and is
                // cancelled here; a subframe load of that path falls through and is blocked
                // because it is outside /mitator/.
                if ("student".equals(role)
                        && "/tavus/learn/".equals(path)
                        && request.isForMainFrame()
                ) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(
                                MainActivity.this,
                                "请安装浏览器后打开数字人课堂",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    return true;
                }
                if (path != null && path.startsWith("/mitator/")) {
                    return false;
                }
                // Remaining paths on HOST are blocked unless the role is teacher and the path is
                // /login or /auth/login; a student reaching /login gets true and stays on the
                // current page.
                return !("teacher".equals(role)
                        && ("/login".equals(path) || "/auth/login".equals(path)));
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                // Errors on subresources are ignored, so one failing image does not replace the
                // whole page.
                if (request.isForMainFrame()) {
                    // Using start as the base URL keeps the retry link on HOST under /mitator/, so
                    // the URL filter lets it load in the WebView.
                    view.loadDataWithBaseURL(
                            start,
                            "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                                    + "<p>暂时无法连接师坊，请检查网络。</p>"
                                    + "<a href='" + start + "'>重试</a>",
                            "text/html", "UTF-8", null);
                }
            }
        });
        setContentView(web);
        web.loadUrl(start);
    }

    private boolean chooseLessonMedia(
            ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params
    ) {
        // A new request while one is pending first answers the older callback with null, because
        // that page input is still waiting for a reply.
        if (pendingMedia != null) pendingMedia.onReceiveValue(null);
        pendingMedia = callback;
        captureUri = null;
        try {
            Intent picker = params.createIntent();
            if (params.isCaptureEnabled()) {
                boolean video = Arrays.stream(params.getAcceptTypes())
                        .anyMatch(type -> type.startsWith("video/"));
                File dir = new File(getCacheDir(), "lesson-capture");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Cannot create capture directory");
                }
                File file = File.createTempFile(
                        "lesson-",
                        video ? ".mp4" : ".jpg",
                        dir
                );
                captureUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".capture",
                        file
                );
                Intent capture = new Intent(video
                        ? MediaStore.ACTION_VIDEO_CAPTURE
                        : MediaStore.ACTION_IMAGE_CAPTURE);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                // Putting the URI in the clip data makes the read and write grant flags cover it,
                // so the camera app can write the file.
                capture.setClipData(ClipData.newRawUri("lesson", captureUri));
                capture.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
                try {
                    startActivityForResult(capture, CHOOSE_LESSON_MEDIA);
                    // Once the camera starts, the picker intent goes unused; with no camera app,
                    // captureUri is reset and the picker below is launched instead.
                    return true;
                } catch (ActivityNotFoundException missingCamera) {
                    captureUri = null;
                }
            }
            startActivityForResult(picker, CHOOSE_LESSON_MEDIA);
        } catch (IOException | ActivityNotFoundException missingPicker) {
            // If the capture file cannot be made or no picker app exists, the page is answered
            // with null at once; true is still returned because a callback has been given.
            pendingMedia.onReceiveValue(null);
            pendingMedia = null;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSE_LESSON_MEDIA || pendingMedia == null) return;
        Uri[] files = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        // Camera apps given EXTRA_OUTPUT may return no data, leaving parseResult empty; on
        // RESULT_OK the prepared captureUri then becomes the single result, while a cancelled
        // capture passes the parsed value unchanged.
        if (resultCode == RESULT_OK
                && (files == null || files.length == 0)
                && captureUri != null
        ) {
            files = new Uri[] { captureUri };
        }
        pendingMedia.onReceiveValue(files);
        pendingMedia = null;
        captureUri = null;
    }

    @Override
    public void onBackPressed() {
        // A null URL or any /mitator/ page sends the press to the page, and so does a lack of
        // history, which stops the activity from being finished.
        String url = web.getUrl();
        // On /mitator/ pages, or with no history, back presses the visible back button or home tab
        // in the page. The activity is never finished here.
        if (url == null || url.startsWith("https://" + HOST + "/mitator/")
                || !web.canGoBack()) {
            web.evaluateJavascript(
                    "(document.querySelector('.device:not([hidden]) .back') || "
                            + "document.querySelector('.device:not([hidden]) .tabs [data-page=home]'))?.click()",
                    null
            );
        } else {
            web.goBack();
        }
    }
}
