/*
 * Themes a WebView to match the app: configure sets its background and the platform dark rendering
 * from the current night mode, then installs a chrome client. When a page reports full progress,
 * that client injects a style element built from app color resources. It does so only for one
 * fixed host and for data: or about:blank placeholders, and the injected script checks the same
 * rule against the document URL and base URI before writing anything.
 */
package com.example.zuizhongban.util;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.example.zuizhongban.R;

import java.util.Locale;

import org.json.JSONObject;

/** Keeps the WebView surface and the app's hosted documents in step with the app theme. */
public final class ThemeWebView {
    private ThemeWebView() {
    }

    public static void configure(WebView webView) {
        webView.setBackgroundColor(ContextCompat.getColor(webView.getContext(), R.color.surface_primary));
        boolean dark = (webView.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // API 33 and above use algorithmic darkening, API 29 to 32 use force dark, and below 29
        // neither is set, so only the injected CSS themes the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            webView.getSettings().setAlgorithmicDarkeningAllowed(dark);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.getSettings().setForceDark(dark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }
        // This replaces any chrome client set earlier, and a client set after this call would stop
        // the theming.
        webView.setWebChromeClient(chromeClient());
    }

    private static WebChromeClient chromeClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress can reach 100 more than once for a page; repeating the injection is
                // harmless because the style element is found again by its id and overwritten.
                if (newProgress == 100) {
                    applyDocumentTheme(view);
                }
            }
        };
    }

    private static void applyDocumentTheme(WebView webView) {
        String url = webView.getUrl();
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        // data: URLs and about:blank are treated as the app's own content, as is the fixed host
        // checked below.
        boolean ownsInitialPlaceholder = "data".equals(uri.getScheme()) || "about:blank".equals(url);
        if (!("203.0.113.10".equals(uri.getHost()) || ownsInitialPlaceholder)) {
            return;
        }
        // Night mode is read again on every load, so the injected CSS follows the current
        // configuration.
        boolean dark = (webView.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        String primaryText = getCssColor(webView, R.color.text_primary);
        String surface = getCssColor(webView, R.color.surface_primary);
        // The style element with a fixed id is created once per document and only has its text
        // replaced after that, so repeated calls do not stack rules. JSONObject.quote makes the
        // CSS a quoted, escaped JavaScript string literal.
        webView.evaluateJavascript("(()=>{"
                + "const own=u=>u==='about:blank'||u.startsWith('data:')||new URL(u).hostname==='203.0.113.10';"
                + "if(!own(document.URL)||!own(document.baseURI))return;"
                + "let s=document.getElementById('changevoice-theme');"
                + "if(!s){s=document.createElement('style');s.id='changevoice-theme';document.head.appendChild(s);}"
                + "s.textContent=" + JSONObject.quote(
                "html{color-scheme:" + (dark ? "dark" : "light") + ";}"
                        + "html,body{background:" + surface + "!important;color:" + primaryText + "!important;}"
                        + "h1,h2,h3,h4,p,li,span,div,label,td,th,font,b,strong,em,i,small,blockquote{color:"
                        + primaryText + "!important;" + (dark
                        ? "background:transparent!important;text-shadow:none!important;box-shadow:none!important;"
                        : "background-color:transparent!important;") + "}"
                        + ".container,.card,.content,pre,code{background:" + surface + "!important;color:"
                        + primaryText + "!important;}"
                        + "a,a *{color:" + getCssColor(webView, R.color.text_link) + "!important;}"
                        + "button,.btn{background:" + getCssColor(webView, R.color.brand_primary_fill)
                        + "!important;color:" + getCssColor(webView, R.color.on_brand) + "!important;}"
                        + "button *, .btn *{color:" + getCssColor(webView, R.color.on_brand) + "!important;}")
                + ";})()", null);
    }

    private static String getCssColor(WebView webView, int colorRes) {
        // Masking with 0xFFFFFF drops the alpha byte so the color fits #RRGGBB; for example
        // 0xFF1A2B3C becomes "#1A2B3C".
        int color = ContextCompat.getColor(webView.getContext(), colorRes) & 0xFFFFFF;
        return String.format(Locale.ROOT, "#%06X", color);
    }
}
