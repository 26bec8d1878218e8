/*
 * Holds the picker only to reach its activity. The answer to the request comes back through the
 * activity's onRequestPermissionsResult, which MainActivity passes to the picker, and the picker
 * acts on code 23.
 */
package au.com.welvavan.evie.Models.photo;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/** The camera rationale dialog's yes button: asks for the permission again, request code 23. */
public class CameraPermissionListener implements DialogInterface.OnClickListener {
    private final PhotoPicker picker;

    public CameraPermissionListener(PhotoPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(picker.activity, new String[]{Manifest.permission.CAMERA}, 23);
    }
}
