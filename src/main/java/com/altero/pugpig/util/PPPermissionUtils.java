/*
 * Keeps a static registry that maps runtime permissions to callbacks. It asks the system for any
 * that are not yet granted and routes the answer back to those callbacks. Callers register with
 * addPermission, call checkingPermissions from an activity, then pass that activity's permission
 * result to permissionResult. All callers share the registry, and nothing here ever clears it.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;

public class PPPermissionUtils {

    /**
     * Tags requests made here, so permissionResult can ignore results that belong to other
     * requests.
     */
    private static final int PP_PERMISSIONS_REQUEST = 10203;

    /**
     * Holds one callback per permission name; registering the same permission again replaces the
     * earlier callback.
     */
    private static final HashMap<String, PermissionCallback> permissionRequests = new HashMap<>();

    public static void addPermission(String permission, PermissionCallback callback) {
        // Below API 23 nothing is registered, so checkingPermissions finds nothing to request and
        // returns false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionRequests.put(permission, callback);
        }
    }

    /**
     * Returns true when a request dialog was launched and the caller should wait for
     * permissionResult. Returns false when every registered permission is already granted or none
     * is registered.
     */
    public static boolean checkingPermissions(Activity activity) {

        // Do the permissions dance if we need to
        HashSet<String> missingPermissions = new HashSet<>();
        for (String permission : permissionRequests.keySet()) {

            // Check the permission status
            int check = ContextCompat.checkSelfPermission(activity, permission);
            if (check != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        // If we have any missing permissions, request them
        if (!missingPermissions.isEmpty()) {
            String[] permissionsArray = missingPermissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(activity, permissionsArray, PP_PERMISSIONS_REQUEST);
            return true;
        }

        // We don't need to wait for permissions
        return false;
    }

    /**
     * Returns true only for results carrying this class's request code. The permissions and
     * grantResults arrays are read in parallel by index.
     */
    public static boolean permissionResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PP_PERMISSIONS_REQUEST) {

            // Handle the result of our permissions
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                PermissionCallback callback = permissionRequests.get(permission);
                if (callback == null) {
                    // Permissions without a registered callback are skipped.
                    continue;
                }

                // Callback
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    callback.granted(permission);
                } else {
                    callback.denied(permission);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Both methods do nothing by default, so callers override only the outcome they care about.
     */
    public static class PermissionCallback {

        public void granted(String permission) {
        }

        public void denied(String permission) {
        }
    }
}
