/* Stand-in for the engine's runtime (not the engine): the frame's object that an extension runs in. */
package Extensions;

import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public class CObject {
    public int hoX;
    public int hoY;
    public int hoImgWidth;
    public int hoImgHeight;
    public int hoOEFlags;
    public int hoFlags;
    public CRun hoAdRunHeader;
    // The codes of the pushed events that came true, in order
    public final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
    // The parameters of the expression being evaluated, handed in by its caller
    public final Deque<CValue> expParams = new ArrayDeque<CValue>();
    private final CRunViewExtension ext;

    // Creates the object of an extension at (x, y) in the frame that rh runs
    public CObject(CRun rh, CRunViewExtension ext, int x, int y) {
        hoAdRunHeader = rh;
        hoX = x;
        hoY = y;
        this.ext = ext;
        ext.ho = this;
        ext.rh = rh;
        rh.rhApp.extensions.add(ext);
    }

    public MMFRuntime getControlsContext() {
        return hoAdRunHeader.rhApp;
    }

    public int getEventCount() {
        return hoAdRunHeader.rh4EventCount;
    }

    public CValue getExpParam() {
        return expParams.remove();
    }

    // Evaluates the condition as a pushed event at once (bit 2 of hoFlags set) and keeps it when it is true
    public synchronized void pushEvent(int code, int param) {
        hoFlags |= 2;
        try {
            if (ext.condition(code, new CCndExtension())) {
                events.add(code);
            }
        } finally {
            hoFlags &= ~2;
        }
    }
}
