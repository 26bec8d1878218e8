/*
 * Runs the real photo flow under Robolectric. MainActivity is launched, button clicks open the
 * option dialog, and each activity started for result is read from the shadow activity and
 * answered with receiveResult. A fake camera app is registered so capture intents can be resolved,
 * and the crop activity is run directly so it writes its result. Across the tests the request
 * codes stay fixed: 23 for the permission, 1 and 2 for the camera with and without crop, 3 and 4
 * for the gallery with and without crop, and 5 for the crop.
 */
package au.com.welvavan.evie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.welvavan.evie.Models.photo.PhotoPicker;
import au.com.welvavan.evie.Models.photo.PhotoResultListener;

import com.careplus.powerone.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private Application app;
    private MainActivity activity;
    private final List<Uri> uris = new ArrayList<>();
    /**
     * Ignores bitmaps and keeps uris in arrival order, so a test can compare exactly which file
     * uris reached the listener.
     */
    private final PhotoResultListener recorder = new PhotoResultListener() {
        @Override
        public void onPhotoBitmap(Bitmap bitmap) {
        }

        @Override
        public void onPhotoUri(Uri uri) {
            uris.add(uri);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Launching through the package's launch intent also checks that the manifest makes
        // MainActivity the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the button and the ImageView exist before any
        // test clicks.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // the camera app, played by Robolectric
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a component whose DEFAULT-category filter accepts ACTION_IMAGE_CAPTURE, so a
        // query for a camera app finds one.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        // FileProvider keeps each authority's roots in a static cache, which would outlive this
        // test's files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so reflection is needed and get is passed null instead
        // of an instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static byte[] jpeg(int width, int height) {
        // A solid bitmap at a given size. The sizes let later asserts tell apart the camera photo
        // (400x300), the gallery pick (300x500) and the cropped output.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Dialog openDialog() {
        // Clicks the real button and takes the most recently created dialog, which is the picker's
        // option dialog.
        activity.findViewById(R.id.choose_photo).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private ShadowActivity.IntentForResult next(int requestCode) {
        // Pops the oldest unread activity started for result; if none is left it is null and the
        // next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The camera app writes a photo into the uri it was given. */
    private Intent takePhoto(int requestCode) throws IOException {
        Intent camera = next(requestCode).intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must come from the app's own FileProvider authority so that the write
        // below lands in a file the picker can read back.
        assertEquals("com.careplus.powerone", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(400, 300));
        }
        // Returned so the caller can pass this same intent to receiveResult, which uses it to find
        // the pending request.
        return camera;
    }

    /** The gallery hands back a picked image's content uri. */
    private Intent picked() throws IOException {
        File file = new File(app.getFilesDir(), "picked.jpg");
        Files.write(file.toPath(), jpeg(300, 500));
        // getUriForFile throws when no configured root covers the file, so this depends on the
        // provider's paths including filesDir.
        return new Intent().setData(FileProvider.getUriForFile(app, "com.careplus.powerone", file));
    }

    /** Runs the crop activity that was started and hands its result back. */
    private String crop() {
        Intent cropIntent = next(5).intent;
        // create() runs onCreate, where the crop activity writes its output and finishes at once
        // with its result set.
        ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImage.class, cropIntent).create().get());
        assertEquals(Activity.RESULT_OK, crop.getResultCode());
        shadowOf(activity).receiveResult(cropIntent, crop.getResultCode(), crop.getResultIntent());
        // The path is read from the request because the crop writes its output over that same
        // file.
        return cropIntent.getStringExtra(CropImage.IMAGE_PATH);
    }

    private Bitmap shown() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable();
        // Null while the ImageView has no drawable, which is how the tests check that no photo was
        // shown.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void dialogOffersBothSources() {
        Dialog dialog = openDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Upload Image", shadowOf(dialog).getTitle());
        assertTrue(((TextView) dialog.findViewById(R.id.option_message)).getText().toString().contains("gallery"));
        assertEquals("Take Photo", ((Button) dialog.findViewById(R.id.option_first)).getText());
        assertEquals("Open Gallery", ((Button) dialog.findViewById(R.id.option_second)).getText());

        // The second button is the gallery. Because MainActivity turned crop on, the gallery
        // request uses code 3 rather than 4.
        dialog.findViewById(R.id.option_second).performClick();
        assertFalse(dialog.isShowing());
        Intent gallery = next(3).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void cameraWaitsForPermission() throws IOException {
        Dialog dialog = openDialog();
        dialog.findViewById(R.id.option_first).performClick();
        assertFalse(dialog.isShowing());
        // The permission request itself is recorded as an activity started with code 23, and it
        // has to be consumed here before the next check can see that no camera has started yet.
        next(23);
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A denial, an empty grant array and a grant under another code all leave the camera
        // closed.
        activity.onRequestPermissionsResult(23, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(23, CAMERA, new int[0]);
        activity.onRequestPermissionsResult(24, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Only a grant under code 23 opens the camera, and with crop on it uses request code 1.
        activity.onRequestPermissionsResult(23, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        takePhoto(1);
    }

    @Test
    public void rationaleAsksAgain() {
        // When the system says a rationale should be shown, the picker shows an explanation dialog
        // and does not ask for the permission yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        openDialog().findViewById(R.id.option_first).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_denied), shadowOf(alert).getTitle());
        assertEquals(app.getString(R.string.permission_camera), shadowOf(alert).getMessage());
        assertEquals(app.getString(R.string.permission_no), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        Button yes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.permission_yes), yes.getText());
        // AlertDialog buttons deliver their click through a main-looper message, so the looper has
        // to be idled before CameraPermissionListener's request is recorded.
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(23, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void cameraThenCropShowsSquarePhoto() throws IOException {
        // With the permission already granted, clicking goes straight to the camera and no code 23
        // request happens.
        shadowOf(app).grantPermissions(CAMERA);
        openDialog().findViewById(R.id.option_first).performClick();
        // The camera result has no data intent, so the picker has to rely on the file it named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(takePhoto(1), Activity.RESULT_OK, null);

        String path = crop();
        // With default settings the working file is tempfile.jpg under cacheDir, and nothing of
        // that name is left in filesDir.
        assertEquals(new File(app.getCacheDir(), "tempfile.jpg").getPath(), path);
        assertFalse(new File(app.getFilesDir(), "tempfile.jpg").exists());
        // The 400x300 capture comes out as 350x350 in both the file and the view; 350 is the
        // default output size, as the last test checks.
        assertSize(350, 350, BitmapFactory.decodeFile(path));
        assertSize(350, 350, shown());
    }

    @Test
    public void galleryThenCropShowsSquarePhoto() throws IOException {
        openDialog().findViewById(R.id.option_second).performClick();
        // The 300x500 picked image passes through crop code 5 and also ends up at 350x350.
        shadowOf(activity).receiveResult(next(3).intent, Activity.RESULT_OK, picked());
        assertSize(350, 350, BitmapFactory.decodeFile(crop()));
        assertSize(350, 350, shown());
    }

    @Test
    public void failedPicksShowNothing() throws IOException {
        openDialog().findViewById(R.id.option_second).performClick();
        // A file uri that points to a missing file makes the picker start no crop and show
        // nothing.
        Intent missing = new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "missing.jpg")));
        shadowOf(activity).receiveResult(next(3).intent, Activity.RESULT_OK, missing);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        openDialog().findViewById(R.id.option_second).performClick();
        shadowOf(activity).receiveResult(next(3).intent, Activity.RESULT_OK, picked());
        Intent cropIntent = next(5).intent;
        // Neither a cancelled crop nor an OK crop whose result lacks IMAGE_PATH puts anything in
        // the view.
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
        assertNull(shown());
    }

    @Test
    public void withoutCropTheFileReachesTheListener() throws IOException {
        shadowOf(app).grantPermissions(CAMERA);
        // A second picker on the same activity: crop is off by default, and results go to the
        // recorder instead of the view, since onActivityResult is called on it directly.
        PhotoPicker picker = new PhotoPicker(activity, recorder);
        picker.requestCameraPermission();
        // The permission is already granted and crop is off, so the camera starts at once with
        // code 2.
        next(2);
        // cancelled camera and crop screens hand back nothing
        picker.onActivityResult(2, Activity.RESULT_CANCELED, null);
        picker.onActivityResult(1, Activity.RESULT_CANCELED, null);
        picker.onActivityResult(5, Activity.RESULT_CANCELED, null);
        // No follow-up activity such as a crop was started either.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(uris.isEmpty());

        picker.requestCameraPermission();
        takePhoto(2);
        // Without crop, the camera result goes straight to onPhotoUri as a file uri to the cache
        // copy, still at the full 400x300.
        picker.onActivityResult(2, Activity.RESULT_OK, null);
        File cached = new File(app.getCacheDir(), "tempfile.jpg");
        assertEquals(List.of(Uri.fromFile(cached)), uris);
        assertSize(400, 300, BitmapFactory.decodeFile(cached.getPath()));

        // With copy-to-cache off, the same tempfile.jpg name is used under filesDir instead.
        picker.setCopyToCache(false);
        picker.requestCameraPermission();
        takePhoto(2);
        picker.onActivityResult(2, Activity.RESULT_OK, null);
        File kept = new File(app.getFilesDir(), "tempfile.jpg");
        assertEquals(Uri.fromFile(kept), uris.get(1));
        assertSize(400, 300, BitmapFactory.decodeFile(kept.getPath()));

        picker.onGalleryChosen();
        // The gallery without crop uses code 4 and writes the pick over the same filesDir
        // tempfile.jpg, so the third uri equals the second and the file now decodes as 300x500.
        picker.onActivityResult(next(4).requestCode, Activity.RESULT_OK, picked());
        assertEquals(Uri.fromFile(kept), uris.get(2));
        assertSize(300, 500, BitmapFactory.decodeFile(kept.getPath()));
    }

    @Test
    public void optionsChangeNameTitleAndSize() throws IOException {
        PhotoPicker picker = new PhotoPicker(activity, recorder);
        picker.setCropEnabled(true);
        // Random names take the form tempfile plus digits plus .jpg, as the match below checks.
        picker.setRandomizeFileName(true);
        picker.setCopyToCache(false);
        picker.setDialogTitle("Profile photo");
        // The output size becomes the crop request's target, so the written file is 200x120
        // whatever the source size.
        picker.setOutputSize(200, 120);

        picker.showDialog();
        assertEquals("Profile photo", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        picker.onGalleryChosen();
        picker.onActivityResult(next(3).requestCode, Activity.RESULT_OK, picked());
        Intent cropIntent = next(5).intent;
        String path = cropIntent.getStringExtra(CropImage.IMAGE_PATH);
        assertTrue(new File(path).getName().matches("tempfile\\d+\\.jpg"));
        assertEquals(app.getFilesDir(), new File(path).getParentFile());
        Robolectric.buildActivity(CropImage.class, cropIntent).create();
        assertSize(200, 120, BitmapFactory.decodeFile(path));

        // After the reset, the next crop request asks for the default width of 350 again.
        picker.resetOutputSize();
        picker.onGalleryChosen();
        picker.onActivityResult(next(3).requestCode, Activity.RESULT_OK, picked());
        assertEquals(350, next(5).intent.getIntExtra(CropImage.OUTPUT_X, 0));
    }
}
