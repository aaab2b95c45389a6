package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.*;

import Actions.CActExtension;
import Browser.ShadowBrowser;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CRunWebView2Test {
    MMFRuntime app;
    CRunWebView2 web;
    CObject ho;
    WebView view;
    ShadowBrowser browser;

    @Before
    public void openRuntime() {
        app = Robolectric.setupActivity(MMFRuntime.class);
        create();
    }

    // The engine's part: an object at (10, 20) from its edit data, 480 x 320, flags 0
    void create() {
        web = new CRunWebView2();
        ho = new CObject(new CRun(app), web, 10, 20);
        byte[] editData = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 480).putShort((short) 320).putInt(0).array();
        web.createRunView(new CBinaryFile(editData), new CCreateObjectInfo(), 0);
        view = (WebView) web.view;
        browser = Shadow.extract(view);
        ho.events.clear();
    }

    void act(int num, Object... params) {
        web.action(num, new CActExtension(params));
    }

    CValue exp(int num, Object... params) {
        for (Object param : params) {
            ho.expParams.add(param instanceof String ? new CValue((String) param) : new CValue((Integer) param));
        }
        return web.expression(num);
    }

    // The page's script: once the extension runs its next script, the page answers through HTMLOUT from its own thread
    void pageAnswers(Consumer<CRunWebView2.MyJavaScriptInterface> answer) {
        String before = browser.getLastScript();
        new Thread(() -> {
            waitFor(() -> browser.getLastScript() != before, false);
            answer.accept(web.mJavaScriptInterface);
        }).start();
    }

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

    // 1
    @Test
    public void createsTheViewHiddenUntilShownAndPausesResumesDestroysIt() {
        assertSame(app.controlView, view.getParent());
        assertEquals(Arrays.asList(10, 20, 480, 320), Arrays.asList(place().leftMargin, place().topMargin, place().width, place().height));
        assertTrue(view.getSettings().getJavaScriptEnabled());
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
    }

    // 4
    @Test
    public void pushesEachPageEventAsItHappens() {
        act(LOADURL, "http://example.test/");
        assertEquals(Arrays.asList(STARTEDLOADING, ONPROGRESS, ONPROGRESS, ONLOADCOMPLETE), ho.events);
        assertEquals(100, exp(GETWEBPROG).getDouble(), 0);
        ho.events.clear();
        browser.getWebViewClient().onReceivedError(view, -2, "host not found", "http://example.test/");
        assertEquals(-2, exp(GETERRORVAL).getInt());
        web.mJavaScriptInterface.GetStatus("Ready");
        web.mJavaScriptInterface.GetStatus("Ready");
        assertEquals(Arrays.asList(ONERROR, ONSTATUSCHANGE), ho.events);
    }

    // 6
    @Test
    public void runsScriptAndReadsWhatThePageHandsBack() {
        assertEquals("", exp(GETEXECUTESNIPPET).getString());
        act(EXECUTESNIPPET, "show", "1,'a'");
        assertEquals("javascript:show(1,'a')", browser.getLastScript());
        act(EXECUTESNIPPET, "document.title='x'", "");
        assertEquals("javascript:document.title='x'", browser.getLastScript());
        web.mJavaScriptInterface.Execute("shown");
        assertEquals("shown", exp(GETEXECUTESNIPPET).getString());
    }

    // 8
    @Test
    public void readsThePage() {
        pageAnswers(page -> page.GetPageWidth("800"));
        act(LOADURL, "http://example.test/");
        assertEquals(800, exp(GETWEBPAGEWIDTH).getInt());
        assertEquals(320, exp(GETWEBPAGEHEIGHT).getInt());
        pageAnswers(page -> page.GetHTMLSource("<html><body>Hi</body></html>"));
        assertEquals("<html><body>Hi</body></html>", exp(GETHTMLSOURCE).getString());
        pageAnswers(page -> page.GetStatus("Ready"));
        assertEquals("Ready", exp(GETSTATUSSTR).getString());
        pageAnswers(page -> page.GetDOMInfo("Ann"));
        assertEquals("Ann", exp(GETFORMITEM, "name").getString());
        pageAnswers(page -> page.GetDOMInfo("3"));
        assertEquals("3", exp(GETTAGID, "div").getString());
        pageAnswers(page -> page.GetDOMInfo("Title"));
        assertEquals("Title", exp(GETTEXTID, "head", "h1", 0).getString());
        pageAnswers(page -> page.GetDOMInfo("Note"));
        assertEquals("Note", exp(GETTEXTCLS, "note", "p", 0).getString());
    }
}
