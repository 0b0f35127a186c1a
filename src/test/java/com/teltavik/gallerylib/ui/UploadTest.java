/*
 * Tests GalleryUploadActivity when it is started with a path in the UPLOAD_TASK_KEY extra, the way
 * the competition screen starts it. Three cases are covered: a valid PNG upload, a file that holds
 * no image, and no path at all. The successful upload is asynchronous, so the test waits for the
 * activity to finish. It then reads "photos" and checks the one entry's fields and the widths of
 * the two stored PNGs. open builds the activity with that extra and runs setup.
 */
package com.teltavik.gallerylib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.teltavik.TestSupport;
import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.ui.activities.GalleryInfoActivity;
import com.teltavik.gallerylib.ui.activities.GalleryUploadActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        TestSupport.freshDatabase();
    }

    @Test
    public void uploadStoresTwoPngsAndOnePhotoEntry() throws Exception {
        // A blue PNG in the temporary folder is passed as a file URI string, the same form the
        // crop step produces.
        GalleryUploadActivity activity = open(Uri.fromFile(TestSupport.pngFile(folder.getRoot(), Color.BLUE)).toString());
        ((EditText) activity.findViewById(R.id.gallery_upload_name_text_field)).setText("Ann");
        ((EditText) activity.findViewById(R.id.gallery_upload_email_text_field)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.gallery_upload_comment_text_field)).setText("The harbour at dawn");
        // The name, email and comment fields are filled before the click, since they become the
        // entry's username, email and comment.
        activity.findViewById(R.id.gallery_upload_button).performClick();

        // Finishing the activity signals that the upload is done, so the database is read only
        // after that.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("Upload complete.", ShadowToast.getTextOfLatestToast());
        DataSnapshot photos = TestSupport.read("photos");
        assertEquals(1, photos.getChildrenCount());
        Map<?, ?> entry = (Map<?, ?>) photos.getChildren().iterator().next().getValue();
        assertEquals("Ann", entry.get("username"));
        assertEquals("ann@example.com", entry.get("email"));
        assertEquals("The harbour at dawn", entry.get("comment"));
        // The client, visible and likeCount fields are set by the upload itself, not by the form;
        // likeCount starts at 0.
        assertEquals("android", entry.get("client"));
        assertEquals("true", entry.get("visible"));
        assertEquals(0, entry.get("likeCount"));
        // photoURL and thumbURL are URIs to local files; the entry's name is the main file's name,
        // and the thumbnail's name starts with "thumb_".
        File main = new File(Uri.parse((String) entry.get("photoURL")).getPath());
        File thumb = new File(Uri.parse((String) entry.get("thumbURL")).getPath());
        assertEquals(main.getName(), entry.get("name"));
        assertTrue(thumb.getName().startsWith("thumb_"));
        // The main image is stored 750 pixels wide and the thumbnail 100 pixels wide.
        assertEquals(750, BitmapFactory.decodeFile(main.getPath()).getWidth());
        assertEquals(100, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
    }

    @Test
    public void aFileThatIsNoImageStoresNothing() throws Exception {
        // As a device's decoder does: no bitmap from a file that holds none.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The ".png" name shows that the file's content decides, not its extension.
        File text = folder.newFile("notes.png");
        Files.writeString(text.toPath(), "no picture here");
        GalleryUploadActivity activity = open(Uri.fromFile(text).toString());
        activity.findViewById(R.id.gallery_upload_button).performClick();

        // The failure toast is awaited because the decode happens asynchronously; afterwards
        // nothing at all may be stored under "photos".
        TestSupport.waitFor(() -> "Failed to upload image.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TestSupport.read("photos").getValue());
    }

    @Test
    public void noImagePathClosesTheScreen() {
        // A null path must finish the activity already during setup and show the loading toast.
        GalleryUploadActivity activity = open(null);

        assertTrue(activity.isFinishing());
        assertEquals("There was a problem loading the image.", ShadowToast.getTextOfLatestToast());
    }

    private static GalleryUploadActivity open(String path) {
        Intent intent = new Intent().putExtra(GalleryInfoActivity.UPLOAD_TASK_KEY, path);
        return Robolectric.buildActivity(GalleryUploadActivity.class, intent).setup().get();
    }
}
