/*
 * Builds MainActivity under Robolectric with a role written into the package's manifest meta-data,
 * then checks the WebView it shows. The checks cover the start URL and settings, which URLs the
 * WebView keeps or hands off, the offline page, back handling and the file chooser. Every test
 * must call open first, because keepsOut and choose read the activity and web fields that open
 * sets. Calling open again rebuilds all three fields, so later assertions concern only the newest
 * activity.
 */
package cn.mitator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of the start page: the tests expect the role and then "&live=1" after it, such as
     * START + "teacher&live=1".
     */
    static final String START = "https://mitator.example/mitator/?app=";

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    WebView web;
    ShadowWebView page;

    /**
     * The role is stored before the activity is built, because the tests expect the start page and
     * settings to follow it.
     */
    void open(String role) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("mitator.role", role);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast holds only while the WebView itself is the first child of the content frame; a
        // wrapping layout would break every test here.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(web);
    }

    /**
     * The proxy answers getUrl with the parsed URL and every other method with mainFrame, so
     * isForMainFrame reports mainFrame. Any method that returns something other than a Uri or
     * boolean would fail with a ClassCastException.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * True means the WebView client refused to load the URL in the WebView itself.
     */
    boolean keepsOut(String url, boolean mainFrame) {
        return web.getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame));
    }

    @Test
    public void opensTheRolesStartPage() {
        open("teacher");
        assertEquals(START + "teacher&live=1", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // Only the teacher run checks file access; content access is what differs by role, on for
        // teacher and off for student.
        assertFalse(web.getSettings().getAllowFileAccess());
        assertTrue(web.getSettings().getAllowContentAccess());
        open("student");
        assertEquals(START + "student&live=1", page.getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowContentAccess());
    }

    @Test
    public void staysInsideMitator() {
        open("teacher");
        assertFalse(keepsOut("https://mitator.example/mitator/class/7", true));
        assertTrue(keepsOut("http://mitator.example/mitator/", true));
        assertTrue(keepsOut("https://other.example/mitator/", true));
        assertTrue(keepsOut("https://mitator.example/shop/", true));
        assertFalse(keepsOut("https://mitator.example/login", true));
        assertFalse(keepsOut("https://mitator.example/auth/login", true));
        open("student");
        assertTrue(keepsOut("https://mitator.example/login", true));
    }

    @Test
    public void studentOpensTheDigitalHumanClassInABrowser() {
        String learn = "https://mitator.example/tavus/learn/";
        open("teacher");
        assertTrue(keepsOut(learn, true));
        open("student");
        // A sub-frame request is refused without starting anything; only a main-frame request
        // opens the browser.
        assertTrue(keepsOut(learn, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(keepsOut(learn, true));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(learn, browser.getDataString());
        shadowOf(app).checkActivities(true);
        assertTrue(keepsOut(learn, true));
        assertEquals("请安装浏览器后打开数字人课堂", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheOfflinePageWhenTheMainFrameFails() {
        open("student");
        // A failing sub-resource leaves the page alone; only a main-frame error, passed here with
        // a null error, swaps in the offline HTML, whose base URL and retry link are both the
        // role's start page.
        web.getWebViewClient().onReceivedError(web, request("https://cdn.example/a.js", false), null);
        assertNull(page.getLastLoadDataWithBaseURL());
        web.getWebViewClient().onReceivedError(web, request(START, true), null);
        ShadowWebView.LoadDataWithBaseURL offline = page.getLastLoadDataWithBaseURL();
        assertEquals(START + "student&live=1", offline.baseUrl);
        assertTrue(offline.data.contains("暂时无法连接师坊，请检查网络。"));
        assertTrue(offline.data.contains("<a href='" + START + "student&live=1'>"));
    }

    @Test
    public void backClicksThePageOnMitatorOrWithoutHistory() {
        open("teacher");
        // /login lies outside /mitator/, so back with history uses goBack and runs no script;
        // without history it clicks the page's back control by script instead.
        web.loadUrl("https://mitator.example/login");
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertNull(page.getLastEvaluatedJavascript());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains(".back')"));
        assertEquals(1, page.getGoBackInvocations());
        // A fresh activity starts on a /mitator/ page, where back clicks home even though history
        // exists, and goBack stays at zero because the WebView is new.
        open("teacher");
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(0, page.getGoBackInvocations());
        assertTrue(page.getLastEvaluatedJavascript().contains("[data-page=home]"));
        assertFalse(activity.isFinishing());
    }

    /**
     * Collects each value a chooser callback delivers, null included, in order of delivery, so
     * answers.get(i) is the i-th answer.
     */
    final List<Uri[]> answers = new ArrayList<>();

    /**
     * The accept types always put text/plain first. Returns null when the activity starts nothing.
     */
    Intent choose(boolean capture, String accept) {
        web.getWebChromeClient().onShowFileChooser(web, answers::add, new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "text/plain", accept }; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void teacherCapturesLessonMediaWithTheCamera() {
        open("teacher");
        // Picks IMAGE_CAPTURE although text/plain is listed first, so the choice does not rest on
        // the first accept type alone.
        Intent camera = choose(true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://cn.mitator.app.capture/lesson-capture/", output.toString().replaceAll("[^/]*$", ""));
        assertEquals(output, camera.getClipData().getItemAt(0).getUri());
        int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grant, camera.getFlags() & grant);
        // The result carries no data, yet the answer is the output URI, so the activity answers a
        // camera result from its own output rather than from the result intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { output }, answers.get(0));
        Intent video = choose(true, "video/mp4");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        assertTrue(video.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath().endsWith(".mp4"));
        shadowOf(activity).receiveResult(video, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        // FileProvider keeps its first roots for the whole run, so every capture stays in this test.
        shadowOf(app).checkActivities(true);
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Once the camera intent can no longer resolve, a resolver exists only for the image
        // picker, so the chooser falls back to GET_CONTENT. Its data-less OK result then answers
        // null.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(picker, new ResolveInfo());
        assertEquals(Intent.ACTION_GET_CONTENT, choose(true, "image/*").getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertNull(answers.get(2));
    }

    @Test
    public void teacherPicksLessonMediaAndGetsNullWithoutPicker() {
        open("teacher");
        choose(false, "image/*");
        // A second chooser call before any result makes the first callback receive null, which
        // answers.get(0) records.
        Intent picker = choose(false, "image/*");
        assertNull(answers.get(0));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, answers.get(1));
        shadowOf(app).checkActivities(true);
        // With no picker resolvable, nothing starts and the callback gets null at once.
        assertNull(choose(false, "image/*"));
        assertNull(answers.get(2));
    }
}
