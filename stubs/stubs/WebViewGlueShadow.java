/*
 * Part of the WebView stand-in: Robolectric's WebView has no class loader of its own, so this
 * shadow hands out the one that holds the glue stand-in (org.chromium.support_lib_glue).
 * robolectric.properties registers it for every run.
 */
package stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewGlueShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return WebViewGlueShadow.class.getClassLoader();
    }
}
