// Stand-in for the device's WebView provider, which Robolectric does not have. It answers only
// WebChromeClient.FileChooserParams.parseResult (Statics.parseFileChooserResult): null unless the
// chooser returned RESULT_OK, then the result intent's URIs. Every other call returns null.
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewFactory.class, isInAndroidSdk = false)
public class ShadowWebViewFactory {
    @Implementation
    protected static WebViewFactoryProvider getProvider() {
        // The real WebViewFactory loads its provider from the device's installed WebView package,
        // while this stub builds a proxy on each call and loads nothing.
        return (WebViewFactoryProvider) Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[] { WebViewFactoryProvider.class, WebViewFactoryProvider.Statics.class },
                (provider, method, args) -> switch (method.getName()) {
                    case "getStatics" -> provider;
                    case "parseFileChooserResult" -> parseFileChooserResult((int) args[0], (Intent) args[1]);
                    default -> null;
                });
    }

    private static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        List<Uri> uris = new ArrayList<>();
        if (data.getData() != null) uris.add(data.getData());
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }
}
