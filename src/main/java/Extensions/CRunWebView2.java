/*
 * Wraps an Android WebView as a runtime extension object. action() drives navigation, HTML
 * loading, scrolling, zoom, screenshots and file downloads; condition() reports page events;
 * expression() returns page data. The WebViewClient, the WebChromeClient and a background download
 * task set bits in webStatus, record the runtime event count in webEventCount and push the
 * matching condition, which then reads and clears its bit. Page values come back through the
 * bridge object registered as HTMLOUT: an expression loads a javascript: URL that calls a bridge
 * method, sleeps in webHolding, then reads the field that method wrote. createRunView must run
 * first, because it builds the view every other method uses.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Runtime view extension whose state lives in plain fields shared by the UI callbacks, the
 * JavaScript bridge methods and the download task. Only createWebView assigns a new view to
 * myWebView, and destroyWebView sets it back to null, so actions called after destruction meet a
 * null view.
 */
public class CRunWebView2 extends CRunViewExtension {
    private WebView myWebView  = null;
    private String ImgName = null; 
    /**
     * Starts empty so that StatusResult treats the first non-null, non-empty page status as a
     * change and fires ONSTATUSCHANGE for it.
     */
    private String webStatStr = "";
    private String webSource = null;
    private String webSnippet = null;
    private String webStrRes = null;
    private String webAppData = null;
    /**
     * Holds the last URL given to LoadUrl; createRunView sets it to about:blank before
     * createWebView, so the first-time load in createWebView always has a URL.
     */
    private String loadURL = null;
    public String OverideUserAgent = "Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";
    private String webLastClick = null;

    private int webFlags = 0;
    /**
     * With 0, links starting with http load inside the view; with any other value, every link
     * except about:blank goes to the branch of shouldOverrideUrlLoading that keeps it out of the
     * view.
     */
    private int webNavMode = 0;
    /**
     * Zoom in percent, so 100 means a factor of 1.0; SetZoomWeb writes it and onPageFinished
     * multiplies it by webCurrentScale to get the initial scale.
     */
    private int webZoom = 100;
    /**
     * Bitmask of the WEB* flags below; a callback sets a bit and its condition clears it when
     * read, so each bit records one pending event.
     */
    private int webStatus = 0;
    /**
     * Counts onPageStarted calls minus unfinished redirect finishes; a completed finish resets it
     * to 0, and the DOM query expressions run only when it is 0.
     */
    private int webCount = 0;
    /**
     * One of the PAGE_* values; every expression that injects script requires PAGE_FINISHED, so
     * queries made during a load return their reset defaults.
     */
    private int webViewPreviousState = 0;
    private int webIntRes = 0;
    private int webWidth = 0;
    private int webHeight = 0;
    private double webProgress = 0.0;
    private float webFloatRes = 0.0F;
    /**
     * Set by shouldOverrideUrlLoading when a link is followed before the previous page finished;
     * the next onPageFinished consumes it and skips the completion work for that finish.
     */
    private boolean webRedirect = false;
    /**
     * Makes the extra load, wait and reload in createWebView happen only on the first build of the
     * view.
     */
    private boolean webFirstTime = true;
    public boolean webHTML = false;
    public boolean webHide = false;
    public int webError = 0;
    private String mimetype = "text/html; charset=UTF-8;ISO-8859-1;ANSI";

    /**
     * Load states stored in webViewPreviousState: onPageStarted sets STARTED, a followed link sets
     * REDIRECTED, and a completed finish or a link kept out of the view sets FINISHED.
     */
    private final int PAGE_STARTED    = 0x1;
    private final int PAGE_REDIRECTED = 0x2;
    private final int PAGE_FINISHED   = 0x3;
    private final int PAGE_STATUS   = 0x4;

    /**
     * Each flag is a distinct bit, so several events can be pending at once: for example 0x41 is
     * WEBCLICK plus WEBPROGRESS, and OnWebClick returns true and leaves 0x40.
     */
    private final int WEBCLICK    = 0x1; 
    private final int WEBSTATS    = 0x2; 
    private final int WEBLOADED   = 0x4; 
    private final int WEBSTARTS   = 0x8; 
    private final int WEBISNAV    = 0x10; 
    private final int WEBERROR    = 0x20; 
    private final int WEBPROGRESS = 0x40; 

    public MyJavaScriptInterface mJavaScriptInterface;
    /**
     * Delay in milliseconds used by webHolding; createRunView lowers it to 300 before the view is
     * built.
     */
    private int WEBDELAY = 5000; 
    /**
     * Runtime event count seen when a flag was last set; a flag set while the count differs from
     * this one clears the old bit first, and conditions accept a bit only when the counts match.
     */
    private int webEventCount;
    private boolean mUploadFileOnLoad = false;

    /**
     * Distinct request codes let onActivityResult tell which chooser answered; the OLD code is
     * shared by the three legacy callback kinds, which that method checks in turn.
     */
    public static final int FILECHOOSER_RESULTCODE_OLD = 10019999;
    public static final int FILECHOOSER_RESULTCODE_NEW = 10029999;

    /**
     * At most one pending callback per kind; onActivityResult answers each one and then nulls it
     * so that the next chooser request starts clean.
     */
    private ValueCallback<Uri> uploadMessageOld;
    private ValueCallback uploadMessageOldPlus;
    private ValueCallback<String[]> uploadMessageOldX;
    private ValueCallback<Uri[]> uploadMessageNew;

    /**
     * Last scale reported by onScaleChanged; createWebView starts it at 1.0, so the first initial
     * scale is webZoom itself.
     */
    private float webCurrentScale;
    /**
     * True when location can be granted to pages without asking; createRunView computes it from
     * the API level and the permissions already granted.
     */
    private boolean enabled_perms;

    /**
     * Set true by GetTextId and GetTextClass and cleared by the bridge method GetDOMInfo when a
     * DOM answer arrives.
     */
    public static boolean webWait = false;

    //Constants
    public static final int LOADURL            = 0;
    /**
     * Action numbers as received in action(); the switch there dispatches on these exact values,
     * so renumbering one needs the matching case changed.
     */
    public static final int BLOCKHTML          = 1;
    public static final int GOFORWARDWEB       = 2;
    public static final int GOBACKWEB          = 3;
    public static final int STOPWEB            = 4;
    public static final int REFRESHWEB         = 5;
    public static final int EXECUTESNIPPET     = 6;
    public static final int CALLSCRIPTFUNCTION = 8;
    public static final int PUSHARGUMENT       = 7;
    public static final int HIDEWEBWINDOW      = 9; 
    public static final int SHOWWEBWINDOW      = 10; 
    public static final int SETWEBXPOSITION    = 11; 
    public static final int SETWEBYPOSITION    = 12; 
    public static final int SETWEBWSIZE        = 13; 
    public static final int SETWEBHSIZE        = 14; 
    public static final int RESIZETOFIT        = 15; 
    public static final int INLINEHTML5        = 16;
    public static final int LOADDOCDOCUMENT    = 17; 
    public static final int SCROLLWEBTOP      = 18;
    public static final int SCROLLWEBEND      = 19;
    public static final int SCROLLWEBXY       = 20;
    public static final int SETZOOMWEB        = 21; 
    public static final int GRABWEBIMAGE          = 22;
    public static final int INSERTHTML            = 23;
    public static final int SETNAVMODE       = 24; 
    public static final int SETUSERAGENT     = 25; 
	public static final int DOWNURLFILE      = 26; 

    //Conditions
    public static final int ONLOADCOMPLETE = 0;
    /**
     * Condition numbers used both by condition() and by the pushEvent calls; CND_LAST is their
     * count, so new conditions must go before it.
     */
    public static final int ONSTATUSCHANGE = 1;
    public static final int STARTEDLOADING = 2;
    public static final int ONNAVIGATE     = 3;
    public static final int ONWEBCLICK     = 4;
    public static final int ONERROR        = 5;
    public static final int ONPROGRESS     = 6;
    public static final int CND_LAST    = 7;

    //Expressions
    public static final int GETERRORVAL        = 0; 
    /**
     * Expression numbers dispatched by expression(); each one maps to a Get* method below, except
     * GETWEBPROG, which returns webProgress directly.
     */
    public static final int GETSTATUSSTR       = 1; 
    public static final int GETCURRENTURL      = 2; 
    public static final int GETNAVIGATETURL    = 3; 
    public static final int GETLASTCLICKED     = 4; 
    public static final int GETHTMLSOURCE      = 5; 
    public static final int GETEXECUTESNIPPET  = 6; 
    public static final int GETCALLFUNCTIONINT = 7; 
    public static final int GETCALLFUNCTIONFLOAT = 8; 
    public static final int GETCALLFUNCTIONSTR  = 9; 
    public static final int GETWEBPAGEWIDTH    = 10; 
    public static final int GETWEBPAGEHEIGHT   = 11; 
    public static final int GETWEBOPTICALZOOM  = 12; 
    public static final int GETFORMITEM        = 13; 
    public static final int GETTAGID           = 14; 
    public static final int GETTEXTID          = 15; 
    public static final int GETTEXTCLS         = 16;  
    public static final int GETWEBPROG         = 17; 
    public static final int GETUSERAGENT       = 18; 


    private void openFileChooserOld(ValueCallback<Uri> uploadMsg) {
        uploadMessageOld = uploadMsg; 
        uploadMessageOldX = null; 
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        MMFRuntime.inst.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE_OLD);
    }

    /**
     * Same chooser for an untyped callback; it clears the other two legacy fields so that
     * onActivityResult answers only this one.
     */
    private void openFileChooserOldPlus(ValueCallback uploadMsg) {
        uploadMessageOldPlus = uploadMsg; 
        uploadMessageOldX = null; 
        uploadMessageOld = null; 
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        MMFRuntime.inst.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE_OLD);
    }

    /**
     * Chooser for a callback that expects a string array; onActivityResult sends it one URI
     * string, or an empty array on cancel.
     */
    private void openFileChooserOldX(ValueCallback<String[]> uploadMsg) {
        uploadMessageOldX = uploadMsg; 
        uploadMessageOld = null; 
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        MMFRuntime.inst.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE_OLD);
    }

    /**
     * Chooser for the Uri[] callback given by onShowFileChooser; it uses its own request code, so
     * its answer never reaches the legacy callbacks.
     */
    private void openFileChooserNew(ValueCallback<Uri[]> uploadMsg) {
        uploadMessageNew = uploadMsg; 

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        MMFRuntime.inst.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_NEW);
    }

    /**
     * Returns 7, matching condition numbers 0 to 6 handled in condition().
     */
    @Override
    public int getNumberOfConditions() {
        return CND_LAST;
    }

    /**
     * A null result leaves the previous value, so callers reset webStrRes before injecting script
     * in order to see whether an answer arrived.
     */
    private void StrResult(String webRet) {
        if (webRet != null) 
        {
            webStrRes = webRet;
        } 
    }

    /**
     * Integer.parseInt throws for text such as "2.5" or an empty string, in which case webIntRes
     * keeps the 0 set by GetCallFunctionInt.
     */
    private void IntResult(String webRet) {
        if (webRet != null) 
        {
            webIntRes =Integer.parseInt(webRet);
        } 
    }

    /**
     * Float.valueOf accepts decimal text, so "2.5" becomes 2.5f; as with IntResult, text that does
     * not parse leaves the previous value.
     */
    private void FloatResult(String webRet) {
        if (webRet != null) 
        {
            webFloatRes = Float.valueOf(webRet);
        } 
    }

    private void SourceResult(String webRet) {
        if (webRet != null) 
        {
            webSource = webRet;
        } 
    }

    /**
     * Fires ONSTATUSCHANGE only when the status is non-null and differs from the last one:
     * repeating "Ready" does nothing, while changing it to "Done" sets WEBSTATS and pushes the
     * event.
     */
    private void StatusResult(String webRet) {
        if (webRet != null && !webRet.equals(webStatStr)) 
        {
            webStatStr = webRet;
            // A bit left over from an earlier event cycle is cleared first, so the condition sees
            // only this cycle's change.
            if (webEventCount != ho.getEventCount()) { //reset
                webStatus &= ~WEBSTATS;
            }
            webEventCount = ho.getEventCount();
            webStatus |= WEBSTATS;
            ho.pushEvent(ONSTATUSCHANGE, 0);
        } 
    }

    private void WidthResult(String webRet) {
        if (webRet != null) 
        {
            webWidth = Integer.parseInt(webRet);
        } 
    }

    private void SnippetResult(String webRet) {
        if (webRet != null) 
        {
            webSnippet = webRet;
        } 
    }



    /**
     * Bridge object exposed to page script as HTMLOUT; each method stores its argument in a field
     * that an expression reads after webHolding. The JavascriptInterface annotation is what makes
     * a method callable from script.
     */
    public final class MyJavaScriptInterface {

        /**
         * Answers the window.status query made by GetStatusStr.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void GetStatus(String htmlStatus){
            StatusResult(htmlStatus);
        }

        @JavascriptInterface
        public void GetHTMLSource(String htmlResult){
            SourceResult(htmlResult);
        }

        @JavascriptInterface
        public void Execute(String htmlResult){
            SnippetResult(htmlResult);
        }

        @JavascriptInterface
        public void ExecuteStrValue(String htmlResult){
            StrResult(htmlResult);
        }

        @JavascriptInterface
        public void ExecuteIntValue(String htmlResult){
            IntResult(htmlResult);
        }

        @JavascriptInterface
        public void ExecuteFloatValue(String htmlResult){
            FloatResult(htmlResult);
        }

        /**
         * Answers the DOM queries in GetFormItem, GetTagId, GetTextId and GetTextClass, and clears
         * webWait once the answer is stored.
         */
        @JavascriptInterface
        public void GetDOMInfo(String htmlResult){
            StrResult(htmlResult);
            webWait = false;
        }

        @JavascriptInterface
        public void GetPageWidth(String htmlResult){
            WidthResult(htmlResult);
        }
    }

    /**
     * Builds and configures the WebView, installs the bridge and both clients, attaches the view
     * hidden, and loads loadURL once. Callers must set loadURL first.
     */
    private void createWebView() {
        myWebView = new WebView(ho.getControlsContext());
        myWebView.setVisibility(WebView.INVISIBLE);
        // CookieSyncManager.createInstance must run before getInstance, which fails if no instance
        // has been created.
        CookieSyncManager.createInstance(ho.getControlsContext()); 
        CookieSyncManager.getInstance().startSync(); 
        CookieManager.getInstance().setAcceptCookie(true); 
        CookieManager.getInstance().removeExpiredCookie();
        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");  
        myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        myWebView.getSettings().setSupportZoom(true);   
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setAllowFileAccess(true);
        // File pages may be loaded, but script in a file URL cannot read other files or other
        // origins, and secure pages never load insecure content.
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath();

        mJavaScriptInterface = new MyJavaScriptInterface();
        // The name HTMLOUT must match every injected javascript: URL in this class; destroyWebView
        // removes it under the same name.
        myWebView.addJavascriptInterface(mJavaScriptInterface,"HTMLOUT");


        myWebView.setWebChromeClient(new WebChromeClient(){
            private String getTitleFromUrl(String url) {
                String title=url;
                try {
                    URL urlObj = new URL(url);

                    String host=urlObj.getHost();
                    if (host==null || host.isEmpty()) {
                        if (url.startsWith("file:")) {
                            String fileName=urlObj.getFile();
                            if (fileName!=null && !fileName.isEmpty()) {
                                title=fileName;
                            }
                        }
                    } else {
                        title=urlObj.getProtocol() + "://" + host;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return title;
            }

            // When enabled_perms is true the origin is granted at once, without retaining the
            // grant. Otherwise the runtime permission request decides, and the callback is
            // answered from onGranted or onDenied.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                if (enabled_perms==false) {
                    // Ask the user first; nothing is answered if the permission is blocked
                    String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
                    if (!MMFRuntime.inst.hasPermissionBlocked(perms[0]) && !MMFRuntime.inst.hasPermissionBlocked(perms[1])) {
                        MMFRuntime.inst.askForPermission(perms, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                callback.invoke(origin, true, false);
                            }
                            @Override
                            public void onDenied(String permission) {
                                callback.invoke(origin, false, false);
                            }
                        });
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            }

            // Records the page's progress (0 to 100) for GETWEBPROG and raises ONPROGRESS with the
            // same flag handling as the other callbacks.
            @Override
            public void onProgressChanged(WebView view, int progress)      {
                if (webEventCount != ho.getEventCount()) { //reset
                    webStatus &= ~WEBPROGRESS;
                }
                webStatus |= WEBPROGRESS;
                webEventCount = ho.getEventCount();
                webProgress = progress;
                ho.pushEvent(ONPROGRESS, 0);
            }

            // Shows the page's alert as a native dialog titled with the app title. Returning true
            // tells the WebView the alert is handled, and because the dialog cannot be cancelled,
            // OK is the only way result.confirm runs and script resumes.
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                new AlertDialog.Builder(ho.getControlsContext())
                .setTitle(MMFRuntime.inst.getTitle())
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                int which) {
                        result.confirm();
                    }
                    })
                .setCancelable(false)
                .create()
                        .show();
                return true;

            };

            // Confirm dialog titled from the page URL; OK confirms and Cancel cancels, so the
            // page's confirm call returns true or false, and since the dialog cannot be dismissed
            // otherwise one of them always answers.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                        final JsResult result) {
                String newTitle=getTitleFromUrl(url);
                new AlertDialog.Builder(ho.getControlsContext())
                .setTitle(newTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog,
                                           int which) {
                                   result.confirm();
                               }
                           })
                .setNegativeButton(android.R.string.cancel,
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog,
                                           int which) {
                                   result.cancel();
                               }
                           })
                .setCancelable(false).create()
                        .show();
                return true;
            }

            // Sends page console output to the log and returns true, so the WebView does not log
            // the message itself.
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WebView2", cm.message() + " -- From line "
                          + cm.lineNumber() + " of "
                          + cm.sourceId());
                return true;
            }

            // These overloads carry no @Override; each routes to the openFileChooser* helper that
            // stores its callback type in its own field.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) { 
                openFileChooserOldPlus(uploadMsg); 
            } 

            public void openFileChooser(ValueCallback<Uri> uploadMsg) { 
                openFileChooserOld(uploadMsg); 
            } 

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) { 
                openFileChooserOld(uploadMsg); 
            }

            // Returning true promises that the callback will be answered, which onActivityResult
            // does with either one URI or an empty array.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                openFileChooserNew(uploadMsg);
                return true;
            }

            public void showFileChooser(ValueCallback<String[]> uploadMsg, String acceptType, boolean paramBoolean) {
                openFileChooserOldX(uploadMsg);
            }

            public void showFileChooser(ValueCallback<String[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                openFileChooserOldX(uploadMsg);
            }

        });
        // Handles link clicks, load progress and errors, turning each into a webStatus bit and a
        // pushed condition.
        myWebView.setWebViewClient(new WebViewClient() {
            // Every click raises ONWEBCLICK and stores the URL for GETLASTCLICKED before the URL
            // is classified.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                webLastClick=url;
                if (webEventCount != ho.getEventCount()) { //reset
                    webStatus &= ~WEBCLICK;
                }
                webStatus |= WEBPROGRESS;
                webEventCount = ho.getEventCount();
                webStatus |= WEBCLICK;
                ho.pushEvent(ONWEBCLICK, 0);
                // 3 = PAGE_FINISHED
                if (webViewPreviousState != PAGE_FINISHED) {
                    // A link followed while the previous page is still loading counts as a
                    // redirect, so the onPageFinished that follows skips the load-complete work.
                    webRedirect = true;
                } 
                webViewPreviousState = PAGE_REDIRECTED;

                // 0 - EMBEDDED WINDOW
                if ((webNavMode==0 && url.startsWith("http")) || (url.equalsIgnoreCase("about:blank"))) {
                    if (webEventCount != ho.getEventCount()) { //reset
                        webStatus &= ~WEBISNAV;
                    }
                    webStatus |= WEBISNAV;
                    webEventCount = ho.getEventCount();
                    ho.pushEvent(ONNAVIGATE, 0);
                    // Returning false lets the WebView load the URL itself; ONNAVIGATE has already
                    // been pushed for it.
                    return false;
                }


                // Phone links open the dialer with the number filled in; the view itself does not
                // load them.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    MMFRuntime.inst.startActivity(intent);
                }
                if (url.startsWith("mailto:")) {
                    // The mailto: prefix is removed and the rest is passed as the single recipient
                    // of a plain-text send chooser.
                    String mail=url.replaceFirst("mailto:",""); 
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mail});
                    MMFRuntime.inst.startActivity(Intent.createChooser(intent, "Send Email"));
                }

                // Any URL that reaches here is not loaded in the view, so the state returns to
                // PAGE_FINISHED and script queries keep working on the current page.
                webViewPreviousState = PAGE_FINISHED;
                return true;
            }  

            // Keeps the latest scale so the next onPageFinished can apply it together with
            // webZoom.
            public void onScaleChanged (WebView view, float oldScale, float  newScale) {
                super.onScaleChanged(view,oldScale,newScale);
                webCurrentScale = newScale;
            }

            // Applies the zoom, and on a finish that is not a redirect, measures the page and
            // raises ONLOADCOMPLETE once progress reaches 100.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.v("WebView2", "page finished ...");

                // Opens the file chooser of the page's 'my_file' element
                if (mUploadFileOnLoad) {
                    view.loadUrl("javascript:HTMLOUT.Execute(document.getElementById('my_file').click())");
                }

                if ((url != null) && (view != null)) {
                    if (url.contentEquals("about:blank")) {
                        webProgress = 0;
                    }

                    // The initial scale is the zoom percent times the current scale: webZoom 150
                    // with scale 1.0 gives 150, and with scale 2.0 gives 300.
                    view.setInitialScale((int) (webZoom*webCurrentScale)); 

                    // Loading
                    if (!webRedirect) {
                        // Without a pending redirect this finish is the real end of a load, which
                        // the next test relies on.
                        webViewPreviousState = PAGE_FINISHED;
                    } 

                    if ((webViewPreviousState == PAGE_FINISHED) && !webRedirect) {
                        if (!(url.contentEquals("about:blank"))) {
                            // Asks the page for its body width through the bridge and waits so
                            // GetPageWidth can store it; the blank page is skipped since it has no
                            // content worth measuring.
                            view.loadUrl("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);");
                            webHolding();
                        }
                        // getContentHeight is in CSS pixels; GETWEBPAGEHEIGHT reports this value
                        // unscaled.
                        webHeight = view.getContentHeight();
                        webViewPreviousState = PAGE_FINISHED;
                        // In a new event cycle the load flag is dropped and the navigating flag is
                        // set, so a finish still below 100 leaves the page marked as navigating.
                        if (webEventCount != ho.getEventCount()) { //reset
                            webStatus &= ~WEBLOADED;
                            webStatus |= WEBISNAV;
                        }
                        // Only a fully loaded page raises ONLOADCOMPLETE; at 80 percent the flags
                        // stay as set just above and no event is pushed.
                        if (view.getProgress() >= 100)  {
                            webStatus |= WEBLOADED;
                            webStatus &= ~WEBISNAV;
                            webEventCount = ho.getEventCount();
                            ho.pushEvent(ONLOADCOMPLETE, 0);
                        }
                        // Marks that no load is pending, which lets the DOM query expressions run
                        // again.
                        webCount = 0;
                        view.getSettings().setPluginState(WebSettings.PluginState.ON);
                    } else { 
                        // A redirect finish only clears the redirect mark and takes back the start
                        // it matched, so webCount returns to where it was before the redirect.
                        webRedirect = false;
                        webCount -=1;
                        view.invalidate();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each start adds one to webCount, so the DOM query expressions stay blocked until
                // a completed finish resets it.
                webCount +=1;
                webViewPreviousState = PAGE_STARTED;
                if (webEventCount != ho.getEventCount()) { //reset
                    webStatus &= ~WEBSTARTS;
                }
                webEventCount = ho.getEventCount();
                webStatus |= WEBSTARTS;
                ho.pushEvent(STARTEDLOADING, 0);


            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
                // Keeps the WebView error code for GETERRORVAL and raises ONERROR; the download
                // task reuses the same field and event.
                webError = errorCode;
                if (webEventCount != ho.getEventCount()) { //reset
                    webStatus &= ~WEBERROR;
                }
                webEventCount = ho.getEventCount();
                webStatus |= WEBERROR;
                ho.pushEvent(ONERROR, 0);

            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view,handler, error);
            }

            public void onLoadResource (WebView webview, String url) {
                super.onLoadResource(webview,url);
            }
        });
        // Starts at 100 percent with a matching scale of 1.0, so the first onPageFinished computes
        // webZoom times 1.0.
        myWebView.setInitialScale(100);
        myWebView.getSettings().setNeedInitialFocus(true);
        webCurrentScale = 1.0f;

        // The view is attached hidden; handleRunObject makes it visible when the object first
        // runs.
        setView(myWebView); // Also attach to control
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }

        // The first build loads loadURL with a no-cache header, waits twice for the load, reloads,
        // and then zeroes the progress value that the load left behind.
        if (webFirstTime) {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
            extraHeaders.put("Cache-Control", "no-cache");
            myWebView.loadUrl(loadURL, extraHeaders);
            webHolding();
            webHolding();
            myWebView.reload();
            webFirstTime = false;
            webProgress = 0;
        }
    }

    /**
     * Stops loading and detaches the view from the control view before clearing history, form
     * data, the bridge and the cache and destroying it; the field is nulled even when it was
     * already null.
     */
    private void destroyWebView()
    {
		if (myWebView!=null) {
	        myWebView.stopLoading();
			ho.hoAdRunHeader.rhApp.controlView.removeView(myWebView);
	        myWebView.clearHistory();
	        myWebView.clearFormData();
	        myWebView.removeJavascriptInterface("HTMLOUT");
	        myWebView.clearCache(true);
	        myWebView.destroyDrawingCache();
	        myWebView.destroy();
		}
        myWebView = null;
    }   

    /**
     * Reads the object's stored data, sets the delay and the location grant, then builds the view;
     * the view must exist before the geolocation settings below are applied to it.
     */
    @Override
    public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        // Initializations
        ho.hoOEFlags |= 0x2000;
        // Width and height are read as shorts and then the flags as an int; this order must match
        // the stored layout, or every later value is misread.
        ho.hoImgWidth = file.readShort();
        ho.hoImgHeight = file.readShort();
        webFlags = file.readInt();

        // Lowers the wait from 5000 to 300 ms before createWebView, whose first load calls
        // webHolding twice.
        WEBDELAY=300;
        enabled_perms = false;

        // Above API 22 location is granted without asking only when a coarse or fine location
        // permission is already held; older levels grant it directly.
        if (Build.VERSION.SDK_INT > 22) {
            enabled_perms =  (MMFRuntime.inst.hasPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION) || MMFRuntime.inst.hasPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION));
        }  else {
            enabled_perms = true;
        }

        loadURL = "about:blank";

        createWebView();
        // Geolocation is enabled only if the manifest declares a location permission; its database
        // goes to the cache directory that createWebView stored in webAppData.
        if ((MMFRuntime.inst.hasManifestPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || (MMFRuntime.inst.hasManifestPermission(Manifest.permission.ACCESS_FINE_LOCATION)))) {    
            myWebView.getSettings().setGeolocationEnabled(true);
            myWebView.getSettings().setGeolocationDatabasePath(webAppData);
        }
    }

    /**
     * Makes the attached view visible each time it runs, since createWebView left it invisible.
     */
    @Override
    public int handleRunObject()
    {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } 
        return 2;
    }

    //Destroy runobject
    @Override
    public void destroyRunObject(boolean bFast) {
		destroyWebView();
    }

    /**
     * Stops any load and pauses the view; both are skipped when the view has already been
     * destroyed.
     */
    @Override
    public void pauseRunObject() {
        if (myWebView!=null) {
            myWebView.stopLoading(); 
            myWebView.onPause();
        }
        //Note: It is good practice to _not_ do anything (other than display a
        //      paused screen) until continueRunObject() is called.

    }

    /**
     * Reverses pauseRunObject and restarts WebView timers; unlike pause, it assumes myWebView is
     * not null.
     */
    @Override
    public void continueRunObject() {
        myWebView.invalidate();
        myWebView.onResume();
        myWebView.resumeTimers();
    }

    /**
     * Sends a chooser result to whichever callbacks are pending. A cancel or a missing intent
     * gives null or an empty array, so every pending callback gets an answer and is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("WebView2", " # onActivityResult # requestCode=" + requestCode + " # resultCode=" + resultCode);
        if (requestCode == FILECHOOSER_RESULTCODE_OLD) 
        {
            // A result for the legacy code with no pending callback is ignored.
            if (uploadMessageOldX == null && uploadMessageOld == null && uploadMessageOldPlus == null)
                return;        
            if (uploadMessageOld != null) { 
                Uri result = (intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData()); 
                Log.v("WebView2", "result: "+result);
                uploadMessageOld.onReceiveValue(result); 
                uploadMessageOld = null; 
            }
            if (uploadMessageOldX != null) { 
                // A string-array callback gets the chosen URI as its text, or an empty array when
                // nothing was chosen.
                String resultX = (intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData().toString()); 
                Log.v("WebView2", "resultX: "+resultX);
                if(resultX != null) {
                    uploadMessageOldX.onReceiveValue(new String[] {resultX});
                }
                else {
                    uploadMessageOldX.onReceiveValue(new String[] {});
                }

                uploadMessageOldX = null; 
            }
            if (uploadMessageOldPlus != null) { 
                Uri resultX = (intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData()); 
                Log.v("WebView2", "resultX: "+resultX);
                uploadMessageOldPlus.onReceiveValue(resultX); 
                uploadMessageOldPlus = null; 
            } 

        } else if (requestCode == FILECHOOSER_RESULTCODE_NEW) {
            if (uploadMessageNew == null) 
                return;
            // The new-style callback takes an array, so one chosen URI becomes a one-element
            // array.
            Uri result = (intent==null || resultCode != Activity.RESULT_OK) ? null : intent.getData(); 
            if (result != null)   { 
                Log.v("WebView2", " # result.getPath()=" + result.getPath()); 
                uploadMessageNew.onReceiveValue( new Uri[] {result} ); 
            } else { 
                uploadMessageNew.onReceiveValue( new Uri[] {} ); //This call is a must. Don't miss it.
            } 
            uploadMessageNew = null; 
        }
    }

    //-----------------------------------------------------------
    //-----------------------------------------------------------
    // CONDITIONS
    //-----------------------------------------------------------
    //-----------------------------------------------------------

    @Override
    public boolean condition(int num, CCndExtension cnd)
    {
        // Each case reads and clears one webStatus bit; ONNAVIGATE always answers true.
        switch (num)
        {
        case ONLOADCOMPLETE: 
            return OnLoadComplete(cnd);
        case ONSTATUSCHANGE: 
            return OnStatusChange(cnd);
        case STARTEDLOADING: 
            return StartedLoading(cnd);
        case ONNAVIGATE: 
            return OnNavigate(cnd);
        case ONWEBCLICK: 
            return OnWebClick(cnd);
        case ONERROR: 
            return OnError(cnd);
        case ONPROGRESS: 
            return OnProgress(cnd);
        default: 
            return false;
        }
    }

    /**
     * Reads and clears the bit, then reports it only if bit 2 of ho.hoFlags is set or the runtime
     * event count equals webEventCount. For example, a load flagged in cycle 12 and tested in
     * cycle 12 returns true; tested in cycle 13 it returns false, and the bit is gone either way.
     */
    private boolean OnLoadComplete(CCndExtension cnd) {
        boolean bRet = (webStatus & WEBLOADED)!=0;
        webStatus &= ~WEBLOADED;

        if (((ho.hoFlags & 2) != 0) || rh.rh4EventCount == webEventCount)
            return bRet;
        return false;
    }

    private boolean OnStatusChange(CCndExtension cnd) {
        boolean bRet = (webStatus & WEBSTATS)!=0;
        webStatus &= ~WEBSTATS;

        if (((ho.hoFlags & 2) != 0) || rh.rh4EventCount == webEventCount)
            return bRet;
        return false;
    }

    private boolean StartedLoading(CCndExtension cnd) {
        boolean bRet = (webStatus & WEBSTARTS)!=0;
        webStatus &= ~WEBSTARTS;

        if (((ho.hoFlags & 2) != 0) || rh.rh4EventCount == webEventCount)
            return bRet;
        return false;
    }

    /**
     * Returns true without reading webStatus, so the event pushed by shouldOverrideUrlLoading
     * always fires.
     */
    private boolean OnNavigate(CCndExtension cnd) {
        return true;
    }

    private boolean OnWebClick(CCndExtension cnd) {
        boolean bRet = (webStatus & WEBCLICK)!=0;
        webStatus &= ~WEBCLICK;

        if (((ho.hoFlags & 2) != 0) || rh.rh4EventCount == webEventCount)
            return bRet;
        return false;
    }

    private boolean OnError(CCndExtension cnd) {
        boolean bRet = (webStatus & WEBERROR)!=0;
        webStatus &= ~WEBERROR;

        if (((ho.hoFlags & 2) != 0) || rh.rh4EventCount == webEventCount)
            return bRet;
        return false;
    }

    private boolean OnProgress(CCndExtension cnd) {
        boolean bRet = (webStatus & WEBPROGRESS)!=0;
        webStatus &= ~WEBPROGRESS;

        if (((ho.hoFlags & 2) != 0) || rh.rh4EventCount == webEventCount)
            return bRet;
        return false;
    }

    //-----------------------------------------------------------
    //-----------------------------------------------------------
    // ACTIONS
    //-----------------------------------------------------------
    //-----------------------------------------------------------

    @Override
    public void action(int num, CActExtension act)
    {
        // Dispatches the action number to its handler; numbers with no case do nothing.
        switch (num)
        {
        case LOADURL: 
            LoadUrl(act);
            break;
        case BLOCKHTML: 
            BlockHTML(act);
            break;
        case GOFORWARDWEB: 
            GoForwardWeb(act);
            break;
        case GOBACKWEB: 
            GoBackWeb(act);
            break;
        case STOPWEB: 
            StopWeb(act);
            break;
        case REFRESHWEB: 
            RefreshWeb(act);
            break;
        case EXECUTESNIPPET: 
            ExecuteSnippet(act);
            break;
        case HIDEWEBWINDOW: 
            HideWebWindow(act);
            break;
        case SHOWWEBWINDOW: 
            ShowWebWindow(act);
            break;
        case SETWEBXPOSITION: 
            SetWebXPosition(act);
            break;
        case SETWEBYPOSITION: 
            SetWebYPosition(act);
            break;
        case SETWEBWSIZE: 
            SetWebWSize(act);
            break;
        case SETWEBHSIZE: 
            SetWebHSize(act);
            break;
        case RESIZETOFIT: 
            ResizeToFit(act);
            break;
        case INLINEHTML5: 
            InlineHTML5(act);
            break;
        case LOADDOCDOCUMENT: 
            LoadDocDocument(act);
            break;
        case SCROLLWEBTOP: 
            ScrollWebTop(act);
            break;
        case SCROLLWEBEND: 
            ScrollWebEnd(act);
            break;
        case SCROLLWEBXY: 
            ScrollWebXY(act);
            break;
        case SETZOOMWEB: 
            SetZoomWeb(act);
            break;
        case GRABWEBIMAGE: 
            GrabWebImage(act);
            break;
        case INSERTHTML: 
            InsertHTML(act);
            break;
        case SETNAVMODE: 
            SetNavMode(act);
            break;
        case SETUSERAGENT: 
            SetUserAgent(act);
            break;
        case DOWNURLFILE: 
            DownloadURL(act);
            break;
        default:
            break;
        }
    }

    /**
     * Sets overview and wide-viewport mode at 100 percent before each load, and sends the same
     * no-cache headers as the first load in createWebView.
     */
    private void LoadUrl(CActExtension act) {
        loadURL=(act.getParamExpString(rh, 0));

        myWebView.setInitialScale(100);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
        extraHeaders.put("Cache-Control", "no-cache");
        myWebView.loadUrl(loadURL, extraHeaders);    
   }

    /**
     * Loads about:blank first and then the given HTML. Sending it base64-encoded from UTF-8 bytes
     * keeps characters such as '#' and '%' from being read as URL syntax by loadData.
     */
    private void BlockHTML(CActExtension act) {

        String param0=(act.getParamExpString(rh, 0));


        myWebView.loadUrl("about:blank");
        myWebView.loadData(Base64.encodeToString(param0.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), mimetype, "base64"); 
        Log.v("MMFRuntime", "Show ..");

    }

    /**
     * Loading stops only when there is a forward entry; goForward does nothing when there is none.
     */
    private void GoForwardWeb(CActExtension act) 
    {
        if (myWebView.canGoForward()) {
            myWebView.stopLoading(); 
        }
        myWebView.goForward();
    }

    private void GoBackWeb(CActExtension act) {
        if (myWebView.canGoBack()) {
            myWebView.stopLoading(); 
        }
        myWebView.goBack();
    }

    private void StopWeb(CActExtension act) {
        myWebView.stopLoading(); 
    }

    /**
     * location.replace reloads the current address without adding a history entry, unlike
     * following a link.
     */
    private void RefreshWeb(CActExtension act) 
    {
        if (myWebView!=null) {
            myWebView.stopLoading();
        }
        myWebView.loadUrl("javascript:window.location.replace( location.href );");
    }

    /**
     * Builds a javascript: URL from a function name and an optional argument list: "go" with "1,2"
     * gives javascript:go(1,2), and with empty arguments gives javascript:go. Nothing runs before
     * the page has finished or when the name is empty.
     */
    private void ExecuteSnippet(CActExtension act) {
        String param0 = act.getParamExpString(rh, 0);
        String param1 = act.getParamExpString(rh, 1);
        // Execute the javascript function
        if (webViewPreviousState == PAGE_FINISHED) {
            if (param0.length()<=0) return;
            String xfunction;
            if (param1.length()>0) {
                xfunction = "javascript:"+param0+"("+param1+")";
            } else {
                xfunction = "javascript:"+param0;
            }
            myWebView.loadUrl(xfunction);
        }

    }

    /**
     * Hides the view and records the choice in webHide.
     */
    private void HideWebWindow(CActExtension act) {
        myWebView.setVisibility(WebView.INVISIBLE);
        webHide = true;
    }

    private void ShowWebWindow(CActExtension act) {
        myWebView.setVisibility(WebView.VISIBLE);
        webHide = false;
    }

    /**
     * Stores the position on the object first, so it holds even when no view is attached, then
     * moves the view.
     */
    private void SetWebXPosition(CActExtension act) {
        ho.hoX = act.getParamExpression(rh, 0);
        if (view!=null) setViewX(ho.hoX);
    }

    private void SetWebYPosition(CActExtension act) {
        ho.hoY = act.getParamExpression(rh, 0);
        if (view!=null) setViewY(ho.hoY);
    }

    /**
     * Width changes only when a view is attached; the redraw lets the page lay out again at the
     * new size.
     */
    private void SetWebWSize(CActExtension act) {
        if (view!=null) setViewWidth((act.getParamExpression(rh, 0)));
        if (myWebView!=null) myWebView.invalidate();
    }

    private void SetWebHSize(CActExtension act) {
        if (view!=null) setViewHeight((act.getParamExpression(rh, 0)));
        if (myWebView!=null) myWebView.invalidate();
    }

    /**
     * A positive value uses a wide viewport and a value of 0 or below turns it off; overview mode
     * ends up off in both cases.
     */
    private void ResizeToFit(CActExtension act) {
        int param0=(act.getParamExpression(rh, 0));
        if (param0>0) { //normal fit
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.getSettings().setLoadWithOverviewMode(false);
        } else {
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(false);
            myWebView.getSettings().setLoadWithOverviewMode(false);
        }
    }


    /**
     * Only a positive value changes settings: caching off, plus database and DOM storage on. Zero
     * or below leaves the current settings.
     */
    private void InlineHTML5(CActExtension act) {
        int param0=(act.getParamExpression(rh, 0));
        if (param0>0) {
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  // reset
            myWebView.getSettings().setDatabaseEnabled(true);
            myWebView.getSettings().setDomStorageEnabled(true);

        } 
    }

    /**
     * A non-empty directory becomes the base URL so that relative links and resources in the HTML
     * resolve against it; an empty HTML string loads nothing.
     */
    private void LoadDocDocument(CActExtension act) {
        String html = act.getParamExpString(rh, 0);
        String type = act.getParamExpString(rh, 1);
        String dir = act.getParamExpString(rh, 2);
        String encoding = "utf-8";

        if (html.length()<=0) return;
        if (dir.length()>0) {
            myWebView.loadDataWithBaseURL(dir, html, type, encoding, null);
        } else {
            myWebView.loadDataWithBaseURL(null, html, type, encoding, null);
        }

    }

    /**
     * Jumps to the top-left corner with no animation.
     */
    private void ScrollWebTop(CActExtension act) {
        myWebView.setScrollContainer(true);
        myWebView.setScrollX(0);
        myWebView.setScrollY(0);
    }

    private void ScrollWebEnd(CActExtension act) {
        myWebView.setScrollContainer(true);
        myWebView.setScrollX(0);
        // Content height is in CSS pixels, so it is multiplied by the scale to get view pixels:
        // 2000 at scale 1.5 scrolls to 3000.
        myWebView.setScrollY((int) (myWebView.getContentHeight() * myWebView.getScale()));
        myWebView.flingScroll(1, 1);
    }

    /**
     * Negative coordinates cancel the whole action, so neither axis moves.
     */
    private void ScrollWebXY(CActExtension act) {
        int param0=(act.getParamExpression(rh, 0));
        int param1=(act.getParamExpression(rh, 1));
        if ((param0<0) || (param1<0)) return;
        myWebView.setScrollContainer(true);
        myWebView.setScrollX(param0);
        myWebView.setScrollY(param1);
        myWebView.flingScroll(1, 1);
    }

    /**
     * Accepts factors from 0 up to 4.01 and stores them as percent, so 1.5 becomes 150; the reload
     * makes onPageFinished apply the new value.
     */
    private void SetZoomWeb(CActExtension act) {
        float param0=(act.getParamExpFloat(rh, 0));
        if ((param0 >= 0) && (param0< 4.01)) {
            webZoom = (int) (param0  * 100);
            myWebView.reload();
        }
    }


    /**
     * Measures the view with no size limits to get the full content size, lays it out at that
     * size, draws it into a matching ARGB bitmap, and writes the bitmap to the path given as the
     * parameter.
     */
    private void GrabWebImage(CActExtension act) {
        String param0=(act.getParamExpString(rh, 0));
        if (param0.length()<=0) return;
        ImgName = param0;
        myWebView.measure(View.MeasureSpec.makeMeasureSpec(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                  View.MeasureSpec.makeMeasureSpec(0  /* any */, View.MeasureSpec.UNSPECIFIED));
        myWebView.layout(0, 0, myWebView.getMeasuredWidth(), myWebView.getMeasuredHeight());    
        myWebView.setDrawingCacheEnabled(true);
        myWebView.buildDrawingCache();
        Bitmap screenshot = Bitmap.createBitmap(myWebView.getMeasuredWidth(),myWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas webCanvas = new Canvas(screenshot);
        Paint paint = new Paint();
        webCanvas.drawBitmap(screenshot, 0, screenshot.getHeight(), paint);
        myWebView.draw(webCanvas);

        if (screenshot != null) {
            // save to file
            String filenameArray[] = ImgName.toLowerCase().split("\\.");
            // The format comes from the text after the last dot, lowercased: "shot.JPG" gives jpg
            // and JPEG at quality 90, png gives lossless PNG, and anything else, including a name
            // with no dot, gives WEBP.
            String extension = filenameArray[filenameArray.length-1];
            ByteArrayOutputStream mByteArrayOpStream =  new ByteArrayOutputStream();
            if (extension.equals("jpg")) {
                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, mByteArrayOpStream);
            } else if (extension.equals("png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG,0, mByteArrayOpStream);
            } else {
                screenshot.compress(Bitmap.CompressFormat.WEBP,0, mByteArrayOpStream);
            }

            try {
                File ImgFile = new File(ImgName);
                ImgFile.createNewFile();
                ImgFile.mkdir();
                boolean canwrite = ImgFile.canWrite();
                // Bytes are written only when the file reports it is writable, and the descriptor
                // is synced before the stream closes.
                if (canwrite) {
                    try (FileOutputStream fos = new FileOutputStream(ImgFile)) {
                        byte[] b = mByteArrayOpStream.toByteArray();
                        fos.write(b);
                        fos.getFD().sync(); 
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }   

    }

    /**
     * Builds a script call from an element index, a position number from 0 to 4 and an HTML
     * argument; an empty HTML string or any value outside those ranges injects nothing.
     */
    private void InsertHTML(CActExtension act) {
        int param0=(act.getParamExpression(rh, 0));
        int param1=(act.getParamExpression(rh, 1));
        String param2=(act.getParamExpString(rh, 2));
        if (param2.length()<=0) return;
        if ((param0>-1) && (param1>-1) && (param1<5)) {
            String java_s = "javascript:document.elements["+param0+"].insertAdjacentHTML ("+param1+","+param2+");";
            myWebView.loadUrl(java_s);
        }
    }

    /**
     * Any value is accepted; only 0 lets http links load inside the view.
     */
    private void SetNavMode(CActExtension act) {
        int param0=(act.getParamExpression(rh, 0));
        webNavMode=(param0);
    }

    /**
     * Replaces the user agent for later requests; GETUSERAGENT reads it back from the settings.
     */
    private void SetUserAgent(CActExtension act) {
        String param0=(act.getParamExpString(rh, 0));
        myWebView.getSettings().setUserAgentString(param0);
    }

    /**
     * The target path is folder, separator and name; a path of two characters or fewer, or an
     * empty URL, starts nothing. An empty folder and name give "/", which is skipped.
     */
    private void DownloadURL(CActExtension act) 
	{
        String f_url=(act.getParamExpString(rh, 0));
        String folder=(act.getParamExpString(rh, 1));
        String file=(act.getParamExpString(rh, 2));
		String PATH = folder+File.separator+file;
        if ((PATH.length()>2) && (f_url.length()>0) ) {
            DownloadFile loadFile = new DownloadFile();
            loadFile.execute(f_url, PATH);  
        }
	}


    /**
     * Downloads a URL to a file on a worker thread, reports progress through webProgress and
     * ONPROGRESS, and on success asks the media scanner to index the file before raising
     * ONLOADCOMPLETE.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        MediaScannerConnection conn;

        /**
         * Opens a separate connection just to read the content length; a missing length or any
         * failure gives -1.
         */
        public int getFileSizeAtURL(URL url) {
            HttpURLConnection http;
            int filesize;
            filesize = -1;
            try {
                http = (HttpURLConnection)url.openConnection();
                filesize = http.getContentLength();
                http.disconnect();
            } catch (Exception e) {
                Log.d("WebView2", e.toString());
            }
            return filesize;
        }

        /**
         * params[0] is the URL and params[1] the output path; the returned path reaches
         * onPostExecute, and null means failure or an incomplete download.
         */
        @Override
        protected String doInBackground(String... params) {
            int count;
            long total = 0;
            InputStream input = null;
            OutputStream output = null;
            try {
                // Process params...
                URL url = new URL(params[0]);
                // The length comes from its own connection, before the data stream is opened.
                int fileLength = getFileSizeAtURL(url);
                //get inputstream, setup the outputstream...
                URLConnection connection = url.openConnection();
                connection.connect();

                //Set up the inputstream...
                input  = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(params[1]);

                byte data[] = new byte[4096];


                // Reads in 4096-byte blocks; the percent is total times 100 over the expected
                // length, so 2048 bytes of 4096 give 50.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress((int) ((total * 100) / fileLength));
                    //Write to file...
                    output.write(data, 0, count);
                    //Update output the publishProgress...
                    if ((count > 0) && (fileLength > 0)) {
                        // The event is raised only when the length is known and the block is
                        // non-empty, so a download without a length reports no progress until it
                        // ends.
                        webProgress = (int)((total * 100f) / fileLength);
                        webStatus |= WEBPROGRESS;
                        ho.pushEvent(ONPROGRESS, 0);
                    }
                }
				// flushing output
				output.flush();
				// closing streams
				output.close();
				input.close();
				// A download counts as complete when fewer than five bytes remain; with an unknown
				// length of -1 the difference is always negative, so any download that ends
				// without an exception counts.
				if ((fileLength - total) < 5) {
					// Finish the download...
					webProgress = 100;
					webStatus |= WEBPROGRESS;
					ho.pushEvent(ONPROGRESS, 0);
					return params[1];
				}
            } catch (Exception e) {
				// On any failure both streams are closed, the error value is set to 404 and
				// ONERROR is raised.
				e.printStackTrace();
                try { if (output != null) output.close(); if (input != null) input.close(); } catch (IOException ignored) { }
                //Error has occurred, trigger ERROR event...
                webError = 404;
                webStatus |= WEBERROR;
                ho.pushEvent(ONERROR, 0);

            }
            return null;
        }

        /**
         * Runs only for a returned path; the scan callback clears webError and raises
         * ONLOADCOMPLETE after the media scanner has indexed the file.
         */
        @Override
        protected void onPostExecute(final String path) {
            if (path != null) {
                MediaScannerConnection.scanFile(ho.getControlsContext().getApplicationContext(),
                                new String[] { path }, 
                                null, 
                                new MediaScannerConnection.OnScanCompletedListener() { //after scanning is complete..
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("TAG", "Finished scanning " + path);
                                        webStatus |= WEBLOADED;
								        webError = 0;
								        ho.pushEvent(ONLOADCOMPLETE, 0);
                                    }
                                });
            }
        }
    }

    //-----------------------------------------------------------
    //-----------------------------------------------------------
    // EXPRESSIONS
    //-----------------------------------------------------------
    //-----------------------------------------------------------

    @Override
    public CValue expression(int num)
    {
        // Every expression except GETWEBPROG returns the shared expRet, so a value must be used
        // before the next expression call overwrites it.
        switch (num)
        {
        case GETERRORVAL:       
            return GetErrorVal();
        case GETSTATUSSTR :
            return GetStatusStr();
        case GETCURRENTURL : 
            return GetCurrentURL();
        case GETNAVIGATETURL : 
            return GetNavigatetURL();
        case GETLASTCLICKED : 
            return GetLastClicked();
        case GETHTMLSOURCE :
            return GetHTMLSource();
        case GETEXECUTESNIPPET :
            return GetExecuteSnippet();
        case GETCALLFUNCTIONINT :
            return GetCallFunctionInt();
        case GETCALLFUNCTIONFLOAT :
            return GetCallFunctionFloat();
        case GETCALLFUNCTIONSTR :
            return GetCallFunctionStr();
        case GETWEBPAGEWIDTH :
            return GetWebPageWidth();
        case GETWEBPAGEHEIGHT :
            return GetWebPageHeight();
        case GETWEBOPTICALZOOM :
            return GetWebOpticalZoom();
        case GETFORMITEM :
            return GetFormItem();
        case GETTAGID :
            return GetTagId();
        case GETTEXTID :
            return GetTextId();
        case GETTEXTCLS : 
            return GetTextClass();
        case GETWEBPROG : 
            return new CValue(webProgress);
        case GETUSERAGENT: 
            return GetUserAgent();
        default:
            return null;
        }
    }

    //GetErrorVal
    private CValue expRet = new CValue(0);
    /**
     * A single CValue is reused for every result; each Get* method forces it to its own type
     * before returning it.
     */
    private CValue GetErrorVal()
    {
        expRet.forceInt(webError);
        return expRet; 
    }

    //GetStatusStr
    private CValue GetStatusStr()
    {
        // Asks the page for window.status only when no load is pending, waits, and then returns
        // webStatStr; if no answer arrives, the last status is returned.
        if (webViewPreviousState == PAGE_FINISHED) {
            myWebView.loadUrl("javascript:window.HTMLOUT.GetStatus(window.status);");
            webHolding();
        }
        expRet.forceString(webStatStr);
        return expRet; 
    }

    //GetCurrentURL
    private CValue GetCurrentURL()
    {
        // getOriginalUrl gives the URL first requested for the current page, before any redirect;
        // an empty string is returned when there is no view or no URL yet.
        expRet.forceString("");

        if (myWebView!=null) {
            if (myWebView.getOriginalUrl()!=null) {
                expRet.forceString((myWebView.getOriginalUrl())); 
            }
        }
        return expRet; 
    }
    //GetNavigatetURL
    private CValue GetNavigatetURL() 
    {
        // getUrl gives the URL now shown, which can differ from GETCURRENTURL after a redirect.
        expRet.forceString("");
        if (myWebView!=null) {
            if (myWebView.getUrl()!=null) {
                expRet.forceString((myWebView.getUrl())); 
            }
        }
        return expRet; 
    }
    //GetLastClicked
    private CValue GetLastClicked() 
    {
        // Returns the last URL seen by shouldOverrideUrlLoading, whether or not it was loaded, or
        // an empty string before any click.
        expRet.forceString("");
        if (webLastClick!=null) expRet.forceString(webLastClick); 
        return expRet; 
    }
    //GetHTMLSource
    private CValue GetHTMLSource() 
    {
        // The source is reset to empty first, so a query made before the page finishes, or one
        // with no answer within the delay, returns an empty string.
        webSource = "";
        if (webViewPreviousState == PAGE_FINISHED) {
            myWebView.loadUrl("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            webHolding();
        }
        expRet.forceString(webSource);
        return expRet; 
    }
    //GetExecuteSnippet
    private CValue GetExecuteSnippet() 
    {
        // Returns the last value passed to the bridge's Execute method; unlike the other queries
        // it injects nothing and never waits.
        expRet.forceString("");
        if (webSnippet!=null) expRet.forceString(webSnippet); 
        return expRet; 
    }
    //GetCallFunctionInt
    private CValue GetCallFunctionInt() 
    {
        // Parameters must be read in this order from ho.getExpParam: function name, then argument
        // list.
        String param0 = (ho.getExpParam().getString());
        String param1 = (ho.getExpParam().getString());


        // Reset to 0 so that a query made before the page finishes, or one that gets no answer,
        // returns 0 rather than an older result.
        webIntRes = 0;
        if (webViewPreviousState == PAGE_FINISHED && param0.length()>0) {
            String xfunction;
            if (param1.length()>0) {
                xfunction = "javascript:window.HTMLOUT.ExecuteIntValue("+param0+"("+param1+"));";
            } else {
                xfunction = "javascript:window.HTMLOUT.ExecuteIntValue("+param0+");";
            }
            myWebView.loadUrl(xfunction);
            webHolding();
        }
        expRet.forceInt(webIntRes);
        return expRet; 
    }
    //GetCallFunctionFloat
    private CValue GetCallFunctionFloat() 
    {
        // Same pattern as GetCallFunctionInt: "f" with "2" injects ExecuteFloatValue(f(2)), and
        // the float result is widened to a double.
        String param0 = (ho.getExpParam().getString());
        String param1 = (ho.getExpParam().getString());

        webFloatRes = 0;
        if (webViewPreviousState == PAGE_FINISHED && param0.length()>0) {
            String xfunction;
            if (param1.length()>0) {
                xfunction = "javascript:window.HTMLOUT.ExecuteFloatValue("+param0+"("+param1+"));";
            } else {
                xfunction = "javascript:window.HTMLOUT.ExecuteFloatValue("+param0+");";
            }
            myWebView.loadUrl(xfunction);
            webHolding();
        }
        expRet.forceDouble(webFloatRes);
        return expRet; 
    }
    //GetCallFunctionStr
    private CValue GetCallFunctionStr() 
    {
        // Same pattern again with a string result, which resets to empty.
        webStrRes = "";
        String param0 = (ho.getExpParam().getString());
        String param1 = (ho.getExpParam().getString());

        if (webViewPreviousState == PAGE_FINISHED && param0.length()>0) {
            String xfunction;
            if (param1.length()>0) {
                xfunction = "javascript:window.HTMLOUT.ExecuteStrValue("+param0+"("+param1+"));";
            } else {
                xfunction = "javascript:window.HTMLOUT.ExecuteStrValue("+param0+");";
            }
            myWebView.loadUrl(xfunction);
            webHolding();
        }
        expRet.forceString(webStrRes);
        return expRet; 
    }
    //GetWebPageWidth
    private CValue GetWebPageWidth() 
    {
        expRet.forceInt(webWidth);
        return expRet; 
    }
    //GetWebPageHeight
    private CValue GetWebPageHeight() 
    {
        expRet.forceInt(webHeight);
        return expRet; 
    }
    //GetWebOpticalZoom
    private CValue GetWebOpticalZoom() 
    {
        // Returns the view's current scale, or 0 when there is no view.
        float webRes = 0;
        if (myWebView!=null) {
            webRes = myWebView.getScale();
        }
        expRet.forceDouble(webRes);
        return expRet; 
    }

    //GetFormItem
    private CValue GetFormItem() 
    {
        // Reads the value of the first element with the given name, and only when no load is
        // pending; the name is inserted between single quotes in the script.
        webStrRes = "";
        String param0 = (ho.getExpParam().getString());
        if (myWebView!=null) {
            if (webCount == 0 && webViewPreviousState == PAGE_FINISHED && param0.length()>0) {
                String xfunction = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('"+param0+"')[0].value);";     
                myWebView.loadUrl(xfunction);
                webHolding();
            }
        }
        expRet.forceString(webStrRes);
        return expRet; 
    }


    //GetTagId
    private CValue GetTagId() 
    {
        // Asks for the sourceIndex of the first element with the given tag name, with the same
        // guards as GetFormItem.
        webStrRes = "";
        String param0 = (ho.getExpParam().getString());
        if (myWebView!=null) {
            if (webCount == 0 && webViewPreviousState == PAGE_FINISHED && param0.length()>0) {
                String xfunction = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByTagName('"+param0+"')[0].sourceIndex);";     
                myWebView.loadUrl(xfunction);
                webHolding();
            }
        }
        expRet.forceString(webStrRes);
        return expRet; 
    }

    //GetTextId
    private CValue GetTextId() 
    {
        // Returns the text of the nth element with the given tag whose id matches, counting from
        // 0: id "t", tag "p" and 1 give the second p element with id t. A negative n is raised to
        // 0.
        webStrRes = "";
        webWait = true;
        String param0 = (ho.getExpParam().getString());
        String param1 = (ho.getExpParam().getString());
        int param2 = Math.max(0,ho.getExpParam().getInt());

        if (myWebView!=null) {
            if (webCount == 0 && webViewPreviousState == PAGE_FINISHED && param0.length()>0 && param1.length()>0) {
                String xfunction = "javascript:function getInfoID() {"; 
                xfunction += "var inputs = document.getElementsByTagName(\""+param1+"\");var count = 0;";
                xfunction += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"id\") == \""+param0+"\"){if(count == "+param2+")return inputs[i].textContent;";
                xfunction += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoID())";
                myWebView.loadUrl(xfunction);
                webHolding();
            }
        }
        expRet.forceString(webStrRes);
        return expRet; 
    }

    //GetTextClass
    private CValue GetTextClass() 
    {
        webStrRes = "";
        webWait = true;
        String param0 = (ho.getExpParam().getString());
        String param1 = (ho.getExpParam().getString());
        int param2 = Math.max(0,ho.getExpParam().getInt());

        if (myWebView!=null) {
            // Works like GetTextId but matches the class attribute, and it checks only that the
            // page has finished, not webCount.
            if (webViewPreviousState == PAGE_FINISHED && param0.length()>0 && param1.length()>0) {
                String xfunction = "javascript:function getInfoClass() {"; 
                xfunction += "var inputs = document.getElementsByTagName(\""+param1+"\");var count = 0;";
                xfunction += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"class\") == \""+param0+"\"){if(count == "+param2+")return inputs[i].textContent;";
                xfunction += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoClass())";
                myWebView.loadUrl(xfunction);
                webHolding();
            }
        }
        expRet.forceString(webStrRes);
        return expRet; 
    }

    //GetUserAgent
    private CValue GetUserAgent() 
    {
        // Reads the current user agent from the settings, or returns an empty string when there is
        // no view.
        webStrRes = "";
        if (myWebView!=null) {
            if (myWebView.getSettings().getUserAgentString()!=null) {
                webStrRes = (myWebView.getSettings().getUserAgentString());
            }
        }
        expRet.forceString(webStrRes);
        return expRet; 
    }

    /**
     * Blocks the calling thread for WEBDELAY milliseconds so a bridge answer can be stored before
     * the caller reads it. SystemClock.sleep ignores interrupts, so an interrupted wait still
     * takes the full delay.
     */
    public void webHolding() {
        try {
            Log.d("WebView2", "About to pause ...");
            Thread.currentThread().sleep(WEBDELAY);
        } catch(InterruptedException e)  {
            SystemClock.sleep(WEBDELAY);
            Log.d("WebView2", "using system delay ...");
        }

    }

}
