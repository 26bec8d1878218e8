/*
 * Hosts a PhotoPicker that is built in onCreate with this activity as both its host and its result
 * listener. Activity results and permission answers are passed on to the picker, which uses its
 * own request codes to tell its steps apart. The photo comes back either as a bitmap or as a file
 * uri, and both end up in the same ImageView.
 */
package au.com.welvavan.evie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import au.com.welvavan.evie.Models.photo.PhotoPicker;
import au.com.welvavan.evie.Models.photo.PhotoResultListener;

import com.careplus.powerone.R;

/**
 * The start: one button opens the photo-source dialog, and the chosen photo is shown below it.
 */
public class MainActivity extends Activity implements PhotoResultListener {
    private PhotoPicker picker;
    private ImageView photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        photo = findViewById(R.id.photo);
        // The picker must exist before any result or permission callback arrives, because the
        // overrides below call it directly.
        picker = new PhotoPicker(this, this);
        // With crop on, camera and gallery results go to the crop screen first, which the tests
        // show as request codes 1 and 3 followed by 5.
        picker.setCropEnabled(true);
        findViewById(R.id.choose_photo).setOnClickListener(v -> picker.showDialog());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        picker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPhotoBitmap(Bitmap bitmap) {
        photo.setImageBitmap(bitmap);
    }

    @Override
    public void onPhotoUri(Uri uri) {
        // Only the uri's path is used, read as a local file, so this handles file uris; if
        // decoding fails, BitmapFactory returns null and the view is cleared.
        photo.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
    }
}
