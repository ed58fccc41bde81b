/*
 * Opens the gallery only when both storage permissions are held. If they are, requestGalleryAccess
 * opens it at once. Otherwise it stores a pending callback and asks the system. MainActivity
 * forwards the answer to handlePermissionResult, which runs the callback on a grant and drops it
 * after any result for this request.
 */
package com.prinetro.style_transfer;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    private static final String[] storagePermissions =
            {"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Only one request is pending at a time; a new request replaces it, and any result for request
     * code 0 clears it.
     */
    private static PermissionRequest pendingCallback;

    static void requestGalleryAccess(MainActivity activity, String styleName) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.openGallery(styleName);
        } else {
            pendingCallback = new GalleryOpenCallback(activity, styleName);
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    static void handlePermissionResult(MainActivity activity, int requestCode, int[] results) {
        // 0 is the code requestGalleryAccess passes; results for other codes are ignored and leave
        // the pending callback in place.
        if (requestCode != 0) return;
        if (PermissionUtils.verifyPermissions(results)) {
            PermissionRequest cb = pendingCallback;
            if (cb != null) cb.proceed();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
            activity.showNeverAskToast();
        }
        pendingCallback = null;
    }

    private static final class GalleryOpenCallback implements PermissionRequest {
        /**
         * Weak, so a stored callback does not keep a destroyed activity alive; proceed then does
         * nothing.
         */
        private final WeakReference<MainActivity> activityRef;
        private final String styleName;

        private GalleryOpenCallback(MainActivity activity, String styleName) {
            this.activityRef = new WeakReference<>(activity);
            this.styleName = styleName;
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.openGallery(styleName);
        }

        @Override
        public void cancel() {
        }
    }
}
