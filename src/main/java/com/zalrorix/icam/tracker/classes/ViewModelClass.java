/*
 * Keeps the grant outcome for the camera, fine-location and notification permissions as observable
 * state. Callers report the result through the two handle methods, and observers of
 * getPermissionsGranted receive true or false.
 */
package com.zalrorix.icam.tracker.classes;

import android.Manifest;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ViewModelClass extends ViewModel {

    // Constants
    public static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
    };

    // LiveData to observe permission grant status
    private final MutableLiveData<Boolean> _permissionsGranted = new MutableLiveData<>();
    /**
     * Exposed as read-only LiveData so only this class can change the value, which stays unset
     * until a handle method runs.
     */
    public LiveData<Boolean> getPermissionsGranted() {
        return _permissionsGranted;
    }

    // Method to handle granted permissions
    public void handlePermissionsGranted() {
        _permissionsGranted.setValue(true);
    }

    // Method to handle denied permissions
    public void handlePermissionsDenied() {
        _permissionsGranted.setValue(false);
    }
}
