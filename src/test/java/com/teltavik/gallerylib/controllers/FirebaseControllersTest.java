/*
 * Robolectric tests of the gallery's Firebase controllers against a fresh database for each test.
 * They cover reading pages in key order with hidden photos left out, taking the visible flag for
 * uploads from settings and accepting only one item, toggling likes per user, and storage uploads.
 * recorder turns each observer call into a line of text, so the tests can check the order of the
 * events.
 */
package com.teltavik.gallerylib.controllers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.google.firebase.database.DataSnapshot;
import com.teltavik.TestSupport;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations.FirebaseStoragePhotoDbItemController;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.teltavik.gallerylib.ui.commands.AsyncLikeCallback;
import com.teltavik.gallerylib.ui.commands.GetLikeStatus;
import com.teltavik.gallerylib.ui.commands.LikesUpdateCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseControllersTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Each call is stored as its kind followed by Arrays.toString of its data, for example success
     * [first] or change [].
     */
    private final IAsyncTaskObserver recorder = new IAsyncTaskObserver() {
        @Override
        public void notifySuccess(Object... data) {
            events.add("success " + Arrays.toString(data));
        }

        @Override
        public void notifyFailure(Object... data) {
            events.add("failure " + Arrays.toString(data));
        }

        @Override
        public void notifyChange(Object... data) {
            events.add("change " + Arrays.toString(data));
        }
    };

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        // Runs before each test, so no data or settings from an earlier test remain.
        TestSupport.freshDatabase();
    }

    @Test
    public void pagesAreReadInKeyOrder() {
        // Photos p00 to p09 with no visible value; of these, only p01, p03 and p04 are then marked
        // hidden.
        TestSupport.seedPhotos(10, null);
        for (String hidden : List.of("p01", "p03", "p04")) {
            TestSupport.seed("photos/" + hidden, Map.of("visible", "false"));
        }
        // A page length of 3 keys.
        FirebaseDatabasePhotoDBItemController controller = new FirebaseDatabasePhotoDBItemController(3);
        controller.registerControllerObserver(recorder);

        // p01 is hidden on the first page.
        controller.setupInitialList("first");
        shadowOf(getMainLooper()).idle();
        // The first page reads p00, p01 and p02, and p01 is dropped.
        assertEquals(List.of("p00", "p02"), keys(controller));
        // getItems is a List in key order, so index 1 is p02, whose comment is comment 2.
        assertEquals("comment 2", ((PhotoDBItem) ((List) controller.getItems()).get(1)).getComment());

        // The next page starts at p02, already shown, and adds nothing: p03 and p04 are hidden. The
        // one after starts at p04.
        for (int page = 0; page < 4; page++) {
            // Trace of the four pages: p02 to p04 adds nothing, p04 to p06 adds p05 and p06, p06
            // to p08 adds p07 and p08, and the last page, p08 to p09, adds p09.
            controller.pageForward("");
            shadowOf(getMainLooper()).idle();
        }
        List<String> shown = List.of("p00", "p02", "p05", "p06", "p07", "p08", "p09");
        assertEquals(shown, keys(controller));
        // setupInitialList reports success with its process id; each pageForward reports a change
        // with no data, even when it added nothing.
        assertEquals(List.of("success [first]", "change []", "change []", "change []", "change []"), events);

        // A change on an earlier page adds none of its photos again.
        TestSupport.seed("photos/p05", Map.of("likeCount", 1));
        assertEquals(shown, keys(controller));
    }

    @Test
    public void uploadsTakeVisibleFromSettingsAndOnlyOneItem() {
        // isVisibleToggle false in settings is expected to make uploaded photos hidden.
        TestSupport.seed("settings", Map.of("isVisibleToggle", false));
        FirebaseDatabasePhotoDBItemController controller = new FirebaseDatabasePhotoDBItemController();
        controller.registerControllerObserver(recorder);
        // Lets the settings read finish before anything is uploaded.
        shadowOf(getMainLooper()).idle();

        PhotoDBItem item = new PhotoDBItem("", "main_1.png", "file:///main_1.png", "file:///thumb_1.png",
                "ann@example.com", "android", true);
        // Of the three calls, only this one-item upload is accepted; two items or none fail.
        controller.uploadData(new ArrayList<>(List.of(item)), "");
        controller.uploadData(new ArrayList<>(List.of(item, item)), "");
        controller.uploadData(Collections.emptyList(), "");
        shadowOf(getMainLooper()).idle();

        DataSnapshot photos = TestSupport.read("photos");
        assertEquals(1, photos.getChildrenCount());
        // The flag is stored as the string false, not as a boolean.
        assertEquals("false", photos.getChildren().iterator().next().child("visible").getValue());
        // The two failures are reported at once, before the success, which comes only after the
        // write finishes, even though the one-item upload was called first.
        assertEquals(List.of("failure []", "failure []", "success []"), events);
    }

    @Test
    public void likesAreCountedAndToggled() {
        FirebaseDatabasePhotoDBItemController controller = new FirebaseDatabasePhotoDBItemController();
        PhotoDBItem photo = new PhotoDBItem("p07", "photo", "url", "thumb");
        List<String> answers = new ArrayList<>();
        AsyncLikeCallback callback = new AsyncLikeCallback() {
            @Override
            public void setLikeCount(int likes) {
                answers.add(String.valueOf(likes));
            }

            @Override
            public void setIsLiked(boolean isLiked) {
                answers.add(String.valueOf(isLiked));
            }
        };

        // The commands are queued and run in call order when the looper idles; each reports the
        // like count and then whether the given user likes the photo.
        controller.runDatabaseCommand(new GetLikeStatus(photo, "ann", callback));
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "ann", callback));
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "bob", callback));
        controller.runDatabaseCommand(new GetLikeStatus(photo, "ann", callback));
        shadowOf(getMainLooper()).idle();
        // Like counts 0, 1 and 2 as two users like the photo, then a status read of 2 and true.
        assertEquals(List.of("0", "false", "1", "true", "2", "true", "2", "true"), answers);
        // The likes of photo p07 are stored as a list of user ids, in the order the users liked
        // it.
        assertEquals(List.of("ann", "bob"), TestSupport.read("likes/p07").getValue());

        answers.clear();
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "ann", callback));
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "bob", callback));
        controller.runDatabaseCommand(new GetLikeStatus(photo, "bob", callback));
        shadowOf(getMainLooper()).idle();
        // A second update by each user removes that user's like, counting down 1 and then 0.
        assertEquals(List.of("1", "false", "0", "false", "0", "false"), answers);
        // Once the last like is removed, the likes node of p07 is gone.
        assertNull(TestSupport.read("likes/p07").getValue());
    }

    @Test
    public void storageRefusesWhatIsNoBitmap() {
        FirebaseStoragePhotoDbItemController storage = new FirebaseStoragePhotoDbItemController("gs://test-bucket");
        storage.registerControllerObserver(recorder);

        // Anything that is not a Bitmap fails with no data.
        storage.upload("not a bitmap");
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of("failure []"), events);
    }

    @Test
    public void uploadsInOneSecondKeepTheirOwnFiles() {
        FirebaseStoragePhotoDbItemController storage = new FirebaseStoragePhotoDbItemController("gs://test-bucket");
        storage.registerControllerObserver(recorder);

        storage.upload(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        storage.upload(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        shadowOf(getMainLooper()).idle();

        assertEquals(2, events.size());
        // A success carries the uploaded file's address, which starts with file:.
        assertTrue(events.get(0).startsWith("success [file:"));
        // Two uploads made within the same second still report different addresses.
        assertNotEquals(events.get(0), events.get(1));
    }

    /**
     * Collects the keys of the controller's items in list order.
     */
    private static List<String> keys(FirebaseDatabasePhotoDBItemController controller) {
        List<String> keys = new ArrayList<>();
        for (Object item : controller.getItems()) {
            keys.add(((PhotoDBItem) item).getKey());
        }
        return keys;
    }
}
