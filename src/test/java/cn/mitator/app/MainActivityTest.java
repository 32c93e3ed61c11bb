package cn.mitator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String START = "https://mitator.example/mitator/?app=";

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    WebView web;
    ShadowWebView page;

    void open(String role) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("mitator.role", role);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(web);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    boolean keepsOut(String url, boolean mainFrame) {
        return web.getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame));
    }

    @Test
    public void opensTheRolesStartPage() {
        open("teacher");
        assertEquals(START + "teacher&live=1", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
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
        web.loadUrl("https://mitator.example/login");
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertNull(page.getLastEvaluatedJavascript());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains(".back')"));
        assertEquals(1, page.getGoBackInvocations());
        open("teacher");
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(0, page.getGoBackInvocations());
        assertTrue(page.getLastEvaluatedJavascript().contains("[data-page=home]"));
        assertFalse(activity.isFinishing());
    }
}
