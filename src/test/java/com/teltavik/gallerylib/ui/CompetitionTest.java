/*
 * Drives the competition screen (GalleryInfoActivity) from picking or taking a photo, through the
 * uCrop request, to the upload screen, and also checks its permission handling and its terms menu
 * item. open grants all four permissions and seeds any given settings. It then builds a
 * FirebaseDatabasePhotoDBItemController and drains the main looper before starting the activity.
 * assertUploadOpensAfterCrop is shared by the pick and camera paths. It checks every crop extra,
 * answers the request with the output URI and expects GalleryUploadActivity to receive that URI as
 * a string. Picked photos are real PNG files made by TestSupport.pngFile.
 */
package com.teltavik.gallerylib.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.teltavik.TestSupport;
import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.ui.activities.GalleryInfoActivity;
import com.teltavik.gallerylib.ui.activities.GalleryUploadActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {

    /**
     * Runs before each test, so each starts from the database state TestSupport.freshDatabase sets
     * up rather than from settings an earlier test seeded.
     */
    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        TestSupport.freshDatabase();
    }

    @Test
    public void pickedPhotoIsCroppedThenUploaded() throws Exception {
        // The seeded competitionText must reach the text view unchanged, so it is compared as the
        // exact same string.
        GalleryInfoActivity activity = open(Map.of("competitionText", "Send us your best island photo"));
        assertEquals("Send us your best island photo",
                ((TextView) activity.findViewById(R.id.gallery_comp_text_view)).getText().toString());

        // The pick button must start a chooser for a result; the test then answers it as a gallery
        // app would, with a file URI to a green PNG in the cache directory.
        activity.findViewById(R.id.gallery_fragment_pick_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.fromFile(TestSupport.pngFile(activity.getCacheDir(), Color.GREEN));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The crop intent is kept so it can be handed to uCrop's real activity below.
        Intent crop = assertUploadOpensAfterCrop(activity, picked);
        // Starting UCropActivity with the very intent the gallery built shows that uCrop can load
        // the picked file, not just that the extras look right.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        UCropView cropView = cropScreen.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // The crop view fades in once uCrop has loaded the picture; a failed load finishes the screen.
        TestSupport.waitFor(() -> cropView.getAlpha() == 1f || cropScreen.isFinishing());
        // waitFor returns on either condition, so these two asserts rule out the finishing case
        // and confirm the fade-in.
        assertFalse(cropScreen.isFinishing());
        assertEquals(1f, cropView.getAlpha(), 0);
    }

    @Test
    public void takenPhotoIsCroppedThenUploaded() throws InterruptedException {
        // An empty map seeds no settings; this test only needs the permissions that open grants.
        GalleryInfoActivity activity = open(Map.of());
        activity.findViewById(R.id.gallery_fragment_take_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the URI the activity put in EXTRA_OUTPUT, and that same URI must
        // come back as the crop input.
        Uri taken = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Files are named by the second: a photo taken a moment later gets a crop file of its own.
        Thread.sleep(1100);
        // The camera result carries no data intent, so the activity has to fall back on the output
        // URI it chose itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertUploadOpensAfterCrop(activity, taken);
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + taken.getPath(), scan.getDataString());
    }

    @Test
    public void withoutPermissionNothingIsPicked() {
        // The activity is set up directly rather than through open, so nothing is granted; on
        // start it must request all four permissions in one request.
        GalleryInfoActivity activity = Robolectric.setupActivity(GalleryInfoActivity.class);
        assertEquals(Set.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET, Manifest.permission.CAMERA),
                Set.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The request is cleared so the null checks below see only launches caused by the clicks.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.gallery_fragment_pick_button).performClick();
        // With permissions missing, a pick click starts nothing and only shows the permission
        // toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("The gallery needs permission to use the camera and storage.", ShadowToast.getTextOfLatestToast());

        // Storage is granted and the camera refused: a photo still can't be taken until it is granted.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The same request code as the real request is used, so the activity treats this as the
        // answer to its own request.
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // With CAMERA denied, the take button must still start nothing.
        activity.findViewById(R.id.gallery_fragment_take_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // This second result names only CAMERA, so the take button can work only if the storage
        // grants from the first result still count.
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.findViewById(R.id.gallery_fragment_take_button).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void termsOpenTheTermsLinkOrToast() {
        GalleryInfoActivity activity = open(Map.of());
        // No termsLink is seeded yet, so the menu item must show the URL toast instead of opening
        // a browser.
        shadowOf(activity).clickMenuItem(R.id.gallery_comp_terms_id);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("There was a problem retrieving the URL.", ShadowToast.getTextOfLatestToast());

        // The link is seeded after the activity is already running; the second click finds it only
        // if the lookup happens at click time or follows the stored value.
        TestSupport.seed("settings", Map.of("termsLink", "http://terms.example/competition"));
        shadowOf(activity).clickMenuItem(R.id.gallery_comp_terms_id);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://terms.example/competition", browser.getDataString());
    }

    /**
     * As the app opens it: the gallery has read the settings before the competition screen starts.
     */
    private static GalleryInfoActivity open(Map<String, Object> settings) {
        // Grants are made on the application shadow, so the activity's permission checks pass
        // without a request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        // An empty map skips seeding, which leaves "settings" absent; termsOpenTheTermsLinkOrToast
        // relies on that for its first click.
        if (!settings.isEmpty()) {
            TestSupport.seed("settings", settings);
        }
        // The controller is built only for what its constructor starts; the instance itself is not
        // kept.
        new FirebaseDatabasePhotoDBItemController();
        // Idling runs the callbacks that were posted while the controller was built, before the
        // activity's onCreate can look at the settings.
        shadowOf(getMainLooper()).idle();
        return Robolectric.setupActivity(GalleryInfoActivity.class);
    }

    /**
     * Answers the crop request as uCrop's screen would, and expects the upload screen with the
     * cropped file. Gives the crop request's intent.
     */
    private static Intent assertUploadOpensAfterCrop(GalleryInfoActivity activity, Uri source) {
        // The crop request must use uCrop's own request code, so that the activity's result
        // handling takes it as a crop.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(source, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The cropped file must be a PNG, and the crop must be square (1 by 1) with at most 750 by
        // 750 pixels.
        assertTrue(output.getPath().endsWith(".png"));
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(750, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(750, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));

        // The reply puts the output URI in an extra, as uCrop does, rather than in the intent's
        // data.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen gets the crop output as a string under UPLOAD_TASK_KEY; UploadTest
        // opens the upload screen the same way.
        assertEquals(output.toString(), upload.getStringExtra(GalleryInfoActivity.UPLOAD_TASK_KEY));
        return crop.intent;
    }
}
