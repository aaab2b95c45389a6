package Extensions;

import static org.junit.Assert.*;

import Browser.ShadowBrowser;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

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
}
