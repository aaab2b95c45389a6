/* Stand-in for the browser (not a browser): Robolectric's WebView calls none of its clients and measures 0 x 0.
   Here a page load calls the clients as a browser does and the view measures to the size that it is given.
   It runs no script: a page's reply through HTMLOUT comes from calling the registered interface. */
package Browser;

import android.view.View;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowBrowser extends ShadowWebView {
    private int progress;
    private float scale = 1;
    private volatile String lastScript;

    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            lastScript = url; // runs in the page that is there
        } else {
            super.loadUrl(url, additionalHttpHeaders);
            navigate(url);
        }
    }

    public String getLastScript() {
        return lastScript;
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        navigate("data:" + mimeType + "," + data);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        navigate(baseUrl != null ? baseUrl : "about:blank");
    }

    @Implementation
    protected void reload() {
        super.reload();
        open(getUrl());
    }

    // A link that the user clicks: the page follows it unless the client takes it over
    public void click(String url) {
        if (!getWebViewClient().shouldOverrideUrlLoading(realView(), url)) {
            realView().loadUrl(url);
        }
    }

    private void navigate(String url) {
        pushEntryToHistory(url);
        open(url);
    }

    /**
     * Here onPageStarted, onProgressChanged at 50 then 100, and onPageFinished all run before the
     * loading call returns. A real WebView instead loads in the background and calls its clients
     * later on the main thread.
     */
    private void open(String url) {
        WebView view = realView();
        progress = 0;
        getWebViewClient().onPageStarted(view, url, null);
        for (int p = 50; p <= 100; p += 50) {
            progress = p;
            getWebChromeClient().onProgressChanged(view, p);
        }
        getWebViewClient().onPageFinished(view, url);
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    // The page is as tall as the view
    @Implementation
    protected int getContentHeight() {
        return realView.getLayoutParams().height;
    }

    // 0 is the default scale
    @Implementation
    protected void setInitialScale(int scaleInPercent) {
        scale = scaleInPercent > 0 ? scaleInPercent / 100f : 1;
    }

    @Implementation
    protected float getScale() {
        return scale;
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                ClassParameter.from(int.class, realView.getLayoutParams().width),
                ClassParameter.from(int.class, realView.getLayoutParams().height));
    }

    private WebView realView() {
        return (WebView) realView;
    }
}
