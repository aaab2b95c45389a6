// The start: does the engine's part for one CRunWebView2 object, then runs what the -D properties name.
//   mvn -q test -Dtest=WebView2Example -Dpage=FILE
//   mvn -q test -Dtest=WebView2Example -Durl=URL
//   mvn -q test -Dtest=WebView2Example -Ddownload=URL -Dfolder=DIR -Dfile=NAME
import Actions.CActExtension;
import Extensions.CObject;
import Extensions.CRunWebView2;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebView2Example {
    /**
     * Indexed by event code in the print loop, so the order must follow the numbering of those
     * constants in CRunWebView2. A code past the end of the array would throw.
     */
    static final String[] CONDITIONS = {"ONLOADCOMPLETE", "ONSTATUSCHANGE", "STARTEDLOADING", "ONNAVIGATE", "ONWEBCLICK", "ONERROR", "ONPROGRESS"};

    @Test
    public void run() throws Exception {
        MMFRuntime app = Robolectric.setupActivity(MMFRuntime.class);
        CRunWebView2 web = new CRunWebView2();
        // The object is placed at (0, 0). Making it first sets web.ho and web.rh, which the stub's
        // setView uses to place the view.
        CObject ho = new CObject(new CRun(app), web, 0, 0);
        byte[] editData = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 480).putShort((short) 320).putInt(0).array();
        web.createRunView(new CBinaryFile(editData), new CCreateObjectInfo(), 0);
        // Called once so that the view becomes visible, as the tests expect of the first call.
        web.handleRunObject();
        ho.events.clear();

        // Only the first of page, url and download that is set is used, checked in that order.
        String page = System.getProperty("page"), url = System.getProperty("url"), download = System.getProperty("download");
        if (page != null) {
            File file = new File(page).getAbsoluteFile();
            String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            // The base URL is the file's folder as a file: URI, so the page's relative links
            // resolve against it.
            web.action(CRunWebView2.LOADDOCDOCUMENT, new CActExtension(html, "text/html", file.getParentFile().toURI().toString()));
        } else if (url != null) {
            web.action(CRunWebView2.LOADURL, new CActExtension(url));
        } else if (download != null) {
            web.action(CRunWebView2.DOWNURLFILE, new CActExtension(download, System.getProperty("folder", "."), System.getProperty("file", "download")));
            // Waits up to 600 rounds of 50 ms, 30 s in all, until progress reaches 100 or ONERROR
            // is pushed. The main looper is idled each round so that work handed to it can finish.
            for (int i = 0; i < 600 && web.expression(CRunWebView2.GETWEBPROG).getDouble() < 100 && !ho.events.contains(CRunWebView2.ONERROR); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        }

        // toArray copies the synchronized list, so the loop does not iterate the live list while
        // another thread may add to it.
        for (int code : ho.events.toArray(new Integer[0])) {
            System.out.println("event " + CONDITIONS[code]);
        }
        System.out.println("GETERRORVAL " + web.expression(CRunWebView2.GETERRORVAL).getInt());
        System.out.println("GETCURRENTURL " + web.expression(CRunWebView2.GETCURRENTURL).getString());
        System.out.println("GETNAVIGATETURL " + web.expression(CRunWebView2.GETNAVIGATETURL).getString());
        System.out.println("GETWEBPROG " + web.expression(CRunWebView2.GETWEBPROG).getDouble());
        System.out.println("GETUSERAGENT " + web.expression(CRunWebView2.GETUSERAGENT).getString());
    }
}
