/* Stand-in for the engine's runtime (not the engine): the run of a frame. */
package RunLoop;

import Runtime.MMFRuntime;

public class CRun {
    public MMFRuntime rhApp;
    public int rh4EventCount;

    public CRun(MMFRuntime app) {
        rhApp = app;
    }
}
