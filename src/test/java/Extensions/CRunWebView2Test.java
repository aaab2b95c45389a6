/*
 * Robolectric tests that build one CRunWebView2 the way the engine would and drive it only through
 * its engine entry points. Actions take a CActExtension holding the parameters in order,
 * expressions read parameters queued on ho.expParams, and events arrive through ho.pushEvent,
 * which keeps each true code in ho.events. The ShadowBrowser shadow on WebView makes a load call
 * the page clients before it returns and only records javascript: URLs, so event lists can be
 * checked right after an action. A page's reply is given by calling the HTMLOUT interface
 * directly. Every test starts from the object made in openRuntime; tests that change the manifest
 * or the granted permissions call create() again so that a new object reads the changed state.
 */
package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Browser.ShadowBrowser;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class CRunWebView2Test {
    /**
     * Holds the files that the image-grab and download tests write; JUnit deletes it after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    MMFRuntime app;
    CRunWebView2 web;
    CObject ho;
    WebView view;
    ShadowBrowser browser;
    /**
     * Values that callbacks hand back, in the order they arrive, so a test can compare them as one
     * list: JsResult results, chooser answers and geolocation allow flags.
     */
    List<Object> answers = new ArrayList<>();

    @Before
    public void openRuntime() {
        // setupActivity takes the activity through create and resume, so the activity is running
        // before any object is made in it.
        app = Robolectric.setupActivity(MMFRuntime.class);
        create();
    }

    // The engine's part: an object at (10, 20) from its edit data, 480 x 320, flags 0
    void create() {
        web = new CRunWebView2();
        ho = new CObject(new CRun(app), web, 10, 20);
        // Eight bytes, little-endian: a short for the width, a short for the height, then the int
        // of flags. The creation test expects 480 and 320 back as the view's layout width and
        // height.
        byte[] editData = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 480).putShort((short) 320).putInt(0).array();
        // The CObject must exist before this call. Its constructor sets web.ho and web.rh, and the
        // stub's setView places the view from ho's fields.
        web.createRunView(new CBinaryFile(editData), new CCreateObjectInfo(), 0);
        view = (WebView) web.view;
        browser = Shadow.extract(view);
        // Cleared so that each test's event list starts empty, whatever the creation pushed.
        ho.events.clear();
    }

    /**
     * Parameters are passed as given. The stub's getters read them by index and cast them, so a
     * string parameter needs a String and a numeric one any Number, or the action throws
     * ClassCastException.
     */
    void act(int num, Object... params) {
        web.action(num, new CActExtension(params));
    }

    CValue exp(int num, Object... params) {
        // Each parameter becomes a CValue at the back of the queue, and getExpParam takes from the
        // front, so the extension reads them in the order given. For example, exp(GETTEXTID,
        // "head", "h1", 0) queues two strings and then the int 0. A type other than String or
        // Integer fails the cast here.
        for (Object param : params) {
            ho.expParams.add(param instanceof String ? new CValue((String) param) : new CValue((Integer) param));
        }
        return web.expression(num);
    }

    // The page's script: once the extension runs its next script, the page answers through HTMLOUT from its own thread
    void pageAnswers(Consumer<CRunWebView2.MyJavaScriptInterface> answer) {
        // The check is by reference, so the answer fires on the first script the shadow records
        // after this call, even if its text matches the one before.
        String before = browser.getLastScript();
        // A second thread is needed because the expression under test runs on the test thread and
        // is expected to return with the page's value. That thread is busy, so the reply has to
        // come from here. This thread does not idle the main looper, since it is not the main
        // thread.
        new Thread(() -> {
            waitFor(() -> browser.getLastScript() != before, false);
            answer.accept(web.mJavaScriptInterface);
        }).start();
    }

    /**
     * Polls every 5 ms for up to 10 s and fails with "timed out" after that. With idleMainLooper
     * set, each round also runs the tasks queued on the main looper, which the download test
     * relies on while it waits for results.
     */
    static void waitFor(BooleanSupplier done, boolean idleMainLooper) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (idleMainLooper) ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    FrameLayout.LayoutParams place() {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    /**
     * Delivers resultCode and data for the next activity started for a result, as if the picker
     * had closed. That entry is consumed, so each call answers one chooser started before it.
     */
    void answerChooser(int resultCode, Intent data) {
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, resultCode, data);
    }

    void askForLocation() {
        // The callback ignores origin and retain and adds only the allow flag to answers, so each
        // answered prompt adds one boolean.
        browser.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.test", (origin, allow, retain) -> answers.add(allow));
    }

    /**
     * Checks that creation adds the view to the control view at the edit-data place and size, with
     * JavaScript on, HTMLOUT registered, and file-URL access and mixed content off. It then checks
     * that the view stays invisible until the first handleRunObject, that pause and continue reach
     * WebView.onPause and onResume, and that destroy removes both the view and the interface.
     */
    @Test
    public void createsTheViewHiddenUntilShownAndPausesResumesDestroysIt() {
        assertSame(app.controlView, view.getParent());
        assertEquals(Arrays.asList(10, 20, 480, 320), Arrays.asList(place().leftMargin, place().topMargin, place().width, place().height));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(Arrays.asList(false, false, WebSettings.MIXED_CONTENT_NEVER_ALLOW), Arrays.asList(view.getSettings().getAllowFileAccessFromFileURLs(),
                view.getSettings().getAllowUniversalAccessFromFileURLs(), view.getSettings().getMixedContentMode()));
        assertSame(web.mJavaScriptInterface, browser.getJavascriptInterface("HTMLOUT"));
        assertEquals(View.INVISIBLE, view.getVisibility());
        web.handleRunObject();
        assertEquals(View.VISIBLE, view.getVisibility());
        web.pauseRunObject();
        assertTrue(browser.wasOnPauseCalled());
        web.continueRunObject();
        assertTrue(browser.wasOnResumeCalled());
        web.destroyRunObject(false);
        assertNull(view.getParent());
        assertNull(browser.getJavascriptInterface("HTMLOUT"));
    }

    /**
     * The first object was made from a manifest with no location request, so geolocation starts
     * off. requestedPermissions is then changed to ask for coarse location, and create() builds a
     * second object that reads it.
     */
    @Test
    public void geolocationIsOnOnlyWhenTheManifestAsksForLocation() {
        assertFalse(((RoboWebSettings) view.getSettings()).getGeolocationEnabled());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
        create();
        assertTrue(((RoboWebSettings) view.getSettings()).getGeolocationEnabled());
    }

    @Test
    public void loadsAUrlAndMovesThroughItsHistory() {
        act(LOADURL, "http://example.test/a");
        // LOADURL is expected to send these extra headers with the request; the shadow keeps those
        // of the last loadUrl.
        assertEquals("no-cache", browser.getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertEquals("ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3", browser.getLastAdditionalHttpHeaders().get("Accept-Charset"));
        act(LOADURL, "http://example.test/b");
        // The shadow pushes each loaded URL into history, so back and forward move between /a and
        // /b.
        act(GOBACKWEB);
        assertEquals("http://example.test/a", view.getUrl());
        act(GOFORWARDWEB);
        assertEquals("http://example.test/b", view.getUrl());
        // Refresh is expected to go through a script that replaces the location, rather than
        // through WebView.reload. The shadow records that script and does not run it.
        act(REFRESHWEB);
        assertEquals("javascript:window.location.replace( location.href );", browser.getLastScript());
    }

    @Test
    public void showsHtml() {
        // The text holds %, # and a non-ASCII letter, which a plain data URL would misread. The
        // HTML is therefore expected to be passed base64-encoded and to decode back to the same
        // UTF-8 text.
        act(BLOCKHTML, "<p>100% #1 é</p>");
        assertEquals("base64", browser.getLastLoadData().encoding);
        assertEquals("<p>100% #1 é</p>", new String(Base64.decode(browser.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        act(LOADDOCDOCUMENT, "<p>doc</p>", "text/html", "file:///sdcard/game/");
        assertEquals(Arrays.asList("file:///sdcard/game/", "<p>doc</p>", "text/html"),
                Arrays.asList(browser.getLastLoadDataWithBaseURL().baseUrl, browser.getLastLoadDataWithBaseURL().data, browser.getLastLoadDataWithBaseURL().mimeType));
    }

    @Test
    public void pushesEachPageEventAsItHappens() {
        act(LOADURL, "http://example.test/");
        // The shadow calls onPageStarted, onProgressChanged at 50 and 100, and onPageFinished
        // before loadUrl returns. All four events are therefore there as soon as the action ends,
        // with the progress at 100.
        assertEquals(Arrays.asList(STARTEDLOADING, ONPROGRESS, ONPROGRESS, ONLOADCOMPLETE), ho.events);
        assertEquals(100, exp(GETWEBPROG).getDouble(), 0);
        ho.events.clear();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The code is expected back unchanged from
        // GETERRORVAL, and ONERROR is expected to be pushed.
        browser.getWebViewClient().onReceivedError(view, -2, "host not found", "http://example.test/");
        assertEquals(-2, exp(GETERRORVAL).getInt());
        // The same status given twice pushes ONSTATUSCHANGE only once, so the event is expected
        // only when the status changes.
        web.mJavaScriptInterface.GetStatus("Ready");
        web.mJavaScriptInterface.GetStatus("Ready");
        assertEquals(Arrays.asList(ONERROR, ONSTATUSCHANGE), ho.events);
    }

    /**
     * pushEvent already read STARTEDLOADING while bit 2 of hoFlags was set. Asked again outside a
     * push, every condition, that one included, is expected to be false. condition gets a null
     * CCndExtension here, so no condition may depend on it.
     */
    @Test
    public void aConditionIsTrueForItsOwnEventOnlyAndIsClearedOnceRead() {
        browser.getWebViewClient().onPageStarted(view, "http://example.test/", null);
        assertEquals(Arrays.asList(STARTEDLOADING), ho.events);
        for (int num = 0; num < web.getNumberOfConditions(); num++) {
            assertFalse(num != ONNAVIGATE && web.condition(num, null));
        }
    }

    @Test
    public void opensAnHttpLinkInPlaceInMode0() {
        // In mode 0, a clicked http link is expected to give ONWEBCLICK and ONNAVIGATE first, then
        // the four events of the load itself, in that order. The clicked, current and navigated
        // URLs are all expected to be the same.
        act(SETNAVMODE, 0);
        browser.click("http://example.test/next");
        assertEquals(Arrays.asList(ONWEBCLICK, ONNAVIGATE, STARTEDLOADING, ONPROGRESS, ONPROGRESS, ONLOADCOMPLETE), ho.events);
        assertEquals("http://example.test/next", exp(GETLASTCLICKED).getString());
        assertEquals("http://example.test/next", exp(GETCURRENTURL).getString());
        assertEquals("http://example.test/next", exp(GETNAVIGATETURL).getString());
    }

    @Test
    public void followsNoHttpLinkInOtherModesButAboutBlankAndStartsDialerAndMail() {
        // Mode 1 holds across later loads. A clicked http link is expected to push only ONWEBCLICK
        // and leave the view on about:blank with no activity started. about:blank is still opened
        // in the view, tel: starts the dialer, and mailto: starts a chooser around an ACTION_SEND
        // that carries the address in EXTRA_EMAIL.
        act(SETNAVMODE, 1);
        browser.click("http://example.test/next");
        assertEquals(Arrays.asList(ONWEBCLICK), ho.events);
        assertEquals("about:blank", view.getUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        act(LOADURL, "http://example.test/");
        browser.click("about:blank");
        assertEquals("about:blank", view.getUrl());
        browser.click("tel:123");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_DIAL, Uri.parse("tel:123")), Arrays.asList(dial.getAction(), dial.getData()));
        browser.click("mailto:ann@example.test");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "ann@example.test"),
                Arrays.asList(chooser.getAction(), send.getAction(), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]));
    }

    @Test
    public void runsScriptAndReadsWhatThePageHandsBack() {
        // Before the page hands anything back, the value is an empty string. A snippet with
        // arguments is expected to run as a call, name(args); with no arguments, the snippet runs
        // as written. Execute from the page sets what GETEXECUTESNIPPET returns.
        assertEquals("", exp(GETEXECUTESNIPPET).getString());
        act(EXECUTESNIPPET, "show", "1,'a'");
        assertEquals("javascript:show(1,'a')", browser.getLastScript());
        act(EXECUTESNIPPET, "document.title='x'", "");
        assertEquals("javascript:document.title='x'", browser.getLastScript());
        web.mJavaScriptInterface.Execute("shown");
        assertEquals("shown", exp(GETEXECUTESNIPPET).getString());
    }

    @Test
    public void callsAPageFunctionAndReadsItsResult() {
        // The call is expected to be wrapped so that the page passes the result back through
        // HTMLOUT.ExecuteIntValue, and the page's "42" comes back as the int 42. The float and
        // string forms work the same way, with 2.5 and "hello".
        pageAnswers(page -> page.ExecuteIntValue("42"));
        assertEquals(42, exp(GETCALLFUNCTIONINT, "sum", "40,2").getInt());
        assertEquals("javascript:window.HTMLOUT.ExecuteIntValue(sum(40,2));", browser.getLastScript());
        pageAnswers(page -> page.ExecuteFloatValue("2.5"));
        assertEquals(2.5, exp(GETCALLFUNCTIONFLOAT, "half", "5").getDouble(), 0);
        pageAnswers(page -> page.ExecuteStrValue("hello"));
        assertEquals("hello", exp(GETCALLFUNCTIONSTR, "greeting", "").getString());
    }

    @Test
    public void readsThePage() {
        // The width answer is set up before the load, so it answers the first script the extension
        // runs during the load. GETWEBPAGEWIDTH is then expected to give 800 with no reply
        // pending. The height of 320 is the shadow's content height, which is the view's layout
        // height.
        pageAnswers(page -> page.GetPageWidth("800"));
        act(LOADURL, "http://example.test/");
        assertEquals(800, exp(GETWEBPAGEWIDTH).getInt());
        assertEquals(320, exp(GETWEBPAGEHEIGHT).getInt());
        pageAnswers(page -> page.GetHTMLSource("<html><body>Hi</body></html>"));
        assertEquals("<html><body>Hi</body></html>", exp(GETHTMLSOURCE).getString());
        pageAnswers(page -> page.GetStatus("Ready"));
        assertEquals("Ready", exp(GETSTATUSSTR).getString());
        // GETSTATUSSTR is expected to ask the page with a script that reads window.status and
        // hands it back through HTMLOUT.GetStatus.
        assertEquals("javascript:window.HTMLOUT.GetStatus(window.status);", browser.getLastScript());
        // Form items, tag ids, and text by id or class all come back through GetDOMInfo, each
        // answered here with its own value. The last two expressions take two strings and an
        // index.
        pageAnswers(page -> page.GetDOMInfo("Ann"));
        assertEquals("Ann", exp(GETFORMITEM, "name").getString());
        pageAnswers(page -> page.GetDOMInfo("3"));
        assertEquals("3", exp(GETTAGID, "div").getString());
        pageAnswers(page -> page.GetDOMInfo("Title"));
        assertEquals("Title", exp(GETTEXTID, "head", "h1", 0).getString());
        pageAnswers(page -> page.GetDOMInfo("Note"));
        assertEquals("Note", exp(GETTEXTCLS, "note", "p", 0).getString());
    }

    /**
     * Show and hide switch between VISIBLE and INVISIBLE, and each of the four setters moves one
     * layout value of the view.
     */
    @Test
    public void placesTheWindow() {
        act(SHOWWEBWINDOW);
        assertEquals(View.VISIBLE, view.getVisibility());
        act(HIDEWEBWINDOW);
        assertEquals(View.INVISIBLE, view.getVisibility());
        act(SETWEBXPOSITION, 30);
        act(SETWEBYPOSITION, 40);
        act(SETWEBWSIZE, 200);
        act(SETWEBHSIZE, 100);
        assertEquals(Arrays.asList(30, 40, 200, 100), Arrays.asList(place().leftMargin, place().topMargin, place().width, place().height));
    }

    /**
     * RESIZETOFIT 0 and 1 turn the wide viewport off and on, and INLINEHTML5 1 turns the database
     * on and caching off. The zoom is read back through the shadow's getScale. After scrolling to
     * the end, 640 is the shadow's content height of 320 times the zoom of 2.0 set above.
     */
    @Test
    public void setsThePageDisplay() {
        act(RESIZETOFIT, 0);
        assertFalse(view.getSettings().getUseWideViewPort());
        act(RESIZETOFIT, 1);
        assertTrue(view.getSettings().getUseWideViewPort());
        act(INLINEHTML5, 1);
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        assertTrue(view.getSettings().getDatabaseEnabled());
        act(SETZOOMWEB, 2.0f);
        assertEquals(2.0, exp(GETWEBOPTICALZOOM).getDouble(), 0);
        act(SCROLLWEBXY, 10, 20);
        assertEquals(Arrays.asList(10, 20), Arrays.asList(view.getScrollX(), view.getScrollY()));
        act(SCROLLWEBTOP);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(view.getScrollX(), view.getScrollY()));
        act(SCROLLWEBEND);
        assertEquals(640, view.getScrollY());
    }

    /**
     * Each action here gets an empty string or a number out of range. A script sent after
     * onPageStarted but before the page finishes must not run either. assertSame shows that no
     * script at all reached the shadow, and zoom and scroll keep their starting values of 1.0 and
     * 0.
     */
    @Test
    public void ignoresEmptyAndOutOfRangeParametersAndScriptBeforeThePageHasFinished() {
        String script = browser.getLastScript();
        act(LOADDOCDOCUMENT, "", "text/html", "");
        act(EXECUTESNIPPET, "", "1");
        act(INSERTHTML, 0, 5, "'<b>x</b>'");
        act(SETZOOMWEB, 4.5f);
        act(SCROLLWEBXY, -1, 5);
        browser.getWebViewClient().onPageStarted(view, "http://example.test/", null);
        act(EXECUTESNIPPET, "show", "");
        assertSame(script, browser.getLastScript());
        assertNull(browser.getLastLoadDataWithBaseURL());
        assertEquals(1.0, exp(GETWEBOPTICALZOOM).getDouble(), 0);
        assertEquals(0, view.getScrollY());
    }

    /**
     * The image format is expected to follow the extension of the path. The PNG file must begin
     * with the PNG signature 0x89 'P' 'N' 'G', and the JPEG file with the marker FF D8.
     */
    @Test
    public void grabsThePageToAnImageFileByItsExtension() throws Exception {
        File png = new File(folder.getRoot(), "page.png"), jpg = new File(folder.getRoot(), "page.jpg");
        act(GRABWEBIMAGE, png.getPath());
        act(GRABWEBIMAGE, jpg.getPath());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(jpg.toPath()), 2));
    }

    @Test
    public void insertsHtml() {
        // The first number is expected as the index into document.elements and the second as the
        // first argument of insertAdjacentHTML. The HTML string is passed through with its quotes.
        act(INSERTHTML, 2, 1, "'<b>x</b>'");
        assertEquals("javascript:document.elements[2].insertAdjacentHTML (1,'<b>x</b>');", browser.getLastScript());
    }

    @Test
    public void setsTheUserAgent() {
        act(SETUSERAGENT, "Game/1.0");
        assertEquals("Game/1.0", exp(GETUSERAGENT).getString());
    }

    @Test
    public void downloadsAFileOrGives404() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. Only /file.txt has a
        // handler, so /missing.txt gets the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.txt", exchange -> {
            byte[] body = "hello".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        String saved = new File(folder.getRoot(), "file.txt").getPath();
        try {
            act(DOWNURLFILE, base + "/file.txt", folder.getRoot().getPath(), "file.txt");
            // The saved path reaching the media scanner is taken as the sign that the file is
            // written. The main looper is idled while waiting so that work handed to it gets done.
            waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved), true);
            assertEquals("hello", new String(Files.readAllBytes(new File(saved).toPath()), "UTF-8"));
            // A finished download is expected to push ONPROGRESS twice and leave the progress at
            // 100.
            assertEquals(Arrays.asList(ONPROGRESS, ONPROGRESS), ho.events);
            assertEquals(100, exp(GETWEBPROG).getDouble(), 0);
            act(DOWNURLFILE, base + "/missing.txt", folder.getRoot().getPath(), "missing.txt");
            waitFor(() -> ho.events.contains(ONERROR), true);
            // The HTTP status is expected as the error value, with ONERROR pushed.
            assertEquals(404, exp(GETERRORVAL).getInt());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * The alert's positive button confirms its JsResult, adding true to answers. Robolectric's
     * JsResult shadow records cancel without calling the receiver. So the confirm dialog's
     * negative button is checked through wasCancelled, and answers stays at the alert's single
     * true.
     */
    @Test
    public void showsPageDialogsThatConfirmOrCancel() {
        browser.getWebChromeClient().onJsAlert(view, "http://example.test/", "Saved", new JsResult(result -> answers.add(result.getResult())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
        browser.getWebChromeClient().onJsConfirm(view, "http://example.test/", "Quit?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true), answers);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    /**
     * The chooser is expected to start for a result. A picked file given back as the intent's data
     * reaches the page's callback as an array of one Uri.
     */
    @Test
    public void handsThePickedFileToThePage() {
        browser.getWebChromeClient().onShowFileChooser(view, answers::add, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).peekNextStartedActivityForResult().intent.getAction());
        answerChooser(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, (Uri[]) answers.get(0));
    }

    /**
     * Each of the three chooser forms is cancelled in turn. Each is expected to hand its callback
     * an empty value of its own kind: an empty Uri array, null for the single Uri, and an empty
     * String array.
     */
    @Test
    public void aCancelledChooserHandsThePageNothingInEachForm() throws Exception {
        WebChromeClient chrome = browser.getWebChromeClient();
        chrome.onShowFileChooser(view, answers::add, null);
        answerChooser(Activity.RESULT_CANCELED, null);
        chrome.openFileChooser((ValueCallback<Uri>) answers::add, "image/*", "");
        answerChooser(Activity.RESULT_CANCELED, null);
        // showFileChooser is not a WebChromeClient method, so it is looked up on the client's own
        // class. getMethod finds only public methods, and setAccessible lets invoke call one
        // declared in a class that is not itself public.
        Method showFileChooser = chrome.getClass().getMethod("showFileChooser", ValueCallback.class, String.class, boolean.class);
        showFileChooser.setAccessible(true);
        showFileChooser.invoke(chrome, (ValueCallback<String[]>) answers::add, "image/*", false);
        answerChooser(Activity.RESULT_CANCELED, null);
        assertEquals(0, ((Uri[]) answers.get(0)).length);
        assertNull(answers.get(1));
        assertEquals(0, ((String[]) answers.get(2)).length);
    }

    /**
     * The first prompt is expected to request ACCESS_FINE_LOCATION. The result for request code 1
     * grants it, and the pending prompt is expected to answer true. Once the permission is
     * granted, a new object's prompt is expected to answer true at once.
     */
    @Test
    public void answersThePageAskingForTheLocation() {
        askForLocation();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        app.onRequestPermissionsResult(1, shadowOf(app).getLastRequestedPermission().requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        create();
        askForLocation();
        assertEquals(Arrays.asList(true, true), answers);
    }

    /**
     * After a denial, the pending prompt answers false. The next prompt is expected to get no
     * answer at all, so answers holds just that one false.
     */
    @Test
    public void aDeniedLocationAnswersNoThenNothingOnceBlocked() {
        askForLocation();
        app.onRequestPermissionsResult(1, shadowOf(app).getLastRequestedPermission().requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        askForLocation();
        assertEquals(Arrays.asList(false), answers);
    }
}
