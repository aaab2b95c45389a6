/* Stand-in for the engine's runtime (not the engine): the runtime's Activity, whose content is the control view. */
package Runtime;

import Extensions.CRunViewExtension;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MMFRuntime extends Activity {
    public static MMFRuntime inst;
    public FrameLayout controlView;
    // The extension objects created in this runtime
    public final List<CRunViewExtension> extensions = new ArrayList<CRunViewExtension>();
    private final Set<String> deniedPermissions = new HashSet<String>();
    private PermissionsResultAction permissionsAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
        controlView = new FrameLayout(this);
        setContentView(controlView);
    }

    public boolean hasPermissionGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasManifestPermission(String permission) {
        try {
            String[] requested = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean hasPermissionBlocked(String permission) {
        return deniedPermissions.contains(permission);
    }

    public void askForPermission(String[] permissions, PermissionsResultAction action) {
        permissionsAction = action;
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String denied = null;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
                if (denied == null) {
                    denied = permissions[i];
                }
            }
        }
        if (denied == null) {
            permissionsAction.onGranted();
        } else {
            permissionsAction.onDenied(denied);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (CRunViewExtension ext : extensions) {
            ext.onActivityResult(requestCode, resultCode, data);
        }
    }
}
