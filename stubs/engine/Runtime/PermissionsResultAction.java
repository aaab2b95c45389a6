/* Stand-in for the engine's runtime (not the engine): the answer to a permission request. */
package Runtime;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
