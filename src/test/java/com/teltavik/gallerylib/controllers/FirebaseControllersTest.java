package com.teltavik.gallerylib.controllers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.firebase.database.DataSnapshot;
import com.teltavik.TestSupport;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations.FirebaseAuthAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations.FirebaseAuthAnonymousController;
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
        TestSupport.freshDatabase();
    }

    @Test
    public void anonymousSignInTellsTheNewUid() {
        FirebaseAuthAnonymousController auth = new FirebaseAuthAnonymousController();
        auth.registerControllerObserver(recorder);
        auth.signIn();
        shadowOf(getMainLooper()).idle();

        assertNotNull(FirebaseAuthAbstractController.getUid());
        assertEquals(List.of("success [" + FirebaseAuthAbstractController.getUid() + "]"), events);
    }

    @Test
    public void pagesAreReadInKeyOrder() {
        TestSupport.seedPhotos(6, null);
        TestSupport.seed("photos/p01", Map.of("visible", "false"));
        TestSupport.seed("photos/p04", Map.of("visible", "false"));
        FirebaseDatabasePhotoDBItemController controller = new FirebaseDatabasePhotoDBItemController(3);
        controller.registerControllerObserver(recorder);

        // p01 is hidden on the first page.
        controller.setupInitialList("first");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("p00", "p02"), keys(controller));
        assertEquals("comment 2", ((PhotoDBItem) ((List) controller.getItems()).get(1)).getComment());

        // The next page starts at p02, already shown, and p04 is hidden.
        controller.pageForward("");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("p00", "p02", "p03"), keys(controller));
        assertEquals(List.of("success [first]", "change []"), events);
    }

    @Test
    public void noPhotosTellsFailure() {
        FirebaseDatabasePhotoDBItemController controller = new FirebaseDatabasePhotoDBItemController(3);
        controller.registerControllerObserver(recorder);
        controller.setupInitialList("first");
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of("failure [first]"), events);
    }

    @Test
    public void settingsAreReadAndUploadsWriteOnePhotoEntry() {
        TestSupport.seed("settings", Map.of("open", true, "termsLink", "http://terms.example/"));
        FirebaseDatabasePhotoDBItemController controller = new FirebaseDatabasePhotoDBItemController();
        controller.registerControllerObserver(recorder);
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.TRUE, controller.getSetting("open"));
        assertEquals("http://terms.example/", controller.getSetting("termsLink"));
        assertNull(controller.getSetting("competitionText"));

        PhotoDBItem item = new PhotoDBItem("", "main_1.png", "file:///main_1.png", "file:///thumb_1.png",
                "ann@example.com", "android", true);
        item.setComment("At the pier");
        item.setUserName("Ann");
        controller.uploadData(new ArrayList<>(List.of(item)), "");
        shadowOf(getMainLooper()).idle();

        DataSnapshot photos = TestSupport.read("photos");
        assertEquals(1, photos.getChildrenCount());
        Map<?, ?> entry = (Map<?, ?>) photos.getChildren().iterator().next().getValue();
        assertEquals("main_1.png", entry.get("name"));
        assertEquals("file:///main_1.png", entry.get("photoURL"));
        assertEquals("file:///thumb_1.png", entry.get("thumbURL"));
        assertEquals("ann@example.com", entry.get("email"));
        assertEquals("At the pier", entry.get("comment"));
        assertEquals("Ann", entry.get("username"));
        assertEquals("android", entry.get("client"));
        assertEquals("true", entry.get("visible"));
        assertEquals(0, entry.get("likeCount"));

        // A later "isVisibleToggle" setting reaches the settings and decides "visible".
        TestSupport.seed("settings", Map.of("isVisibleToggle", "false"));
        controller.uploadData(new ArrayList<>(List.of(item)), "");
        controller.uploadData(new ArrayList<>(List.of(item, item)), "");
        controller.uploadData(Collections.emptyList(), "");
        shadowOf(getMainLooper()).idle();
        photos = TestSupport.read("photos");
        assertEquals(2, photos.getChildrenCount());
        List<Object> visible = new ArrayList<>();
        for (DataSnapshot photo : photos.getChildren()) {
            visible.add(photo.child("visible").getValue());
        }
        assertEquals(List.of("true", "false"), visible);
        assertEquals(List.of("success []", "failure []", "failure []", "success []"), events);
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

        controller.runDatabaseCommand(new GetLikeStatus(photo, "ann", callback));
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "ann", callback));
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "bob", callback));
        controller.runDatabaseCommand(new GetLikeStatus(photo, "ann", callback));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("0", "false", "1", "true", "2", "true", "2", "true"), answers);
        assertEquals(List.of("ann", "bob"), TestSupport.read("likes/p07").getValue());

        answers.clear();
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "ann", callback));
        controller.runDatabaseCommand(new LikesUpdateCommand(photo, "bob", callback));
        controller.runDatabaseCommand(new GetLikeStatus(photo, "bob", callback));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("1", "false", "0", "false", "0", "false"), answers);
        assertNull(TestSupport.read("likes/p07").getValue());
    }

    @Test
    public void storageUploadsThumbnailAndMainPng() {
        FirebaseStoragePhotoDbItemController storage = new FirebaseStoragePhotoDbItemController("gs://test-bucket");
        storage.registerControllerObserver(recorder);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);

        storage.upload("not a bitmap");
        storage.upload(bitmap);
        shadowOf(getMainLooper()).idle();

        assertEquals(2, events.size());
        assertEquals("failure []", events.get(0));
        String[] links = events.get(1).replaceAll("^success \\[|\\]$", "").split(", ");
        assertTrue(links[0].endsWith("/test-bucket/images/" + links[2]));
        assertTrue(links[2].matches("main_\\d+\\.png"));
        Bitmap main = BitmapFactory.decodeFile(Uri.parse(links[0]).getPath());
        Bitmap thumb = BitmapFactory.decodeFile(Uri.parse(links[1]).getPath());
        assertEquals(300, main.getWidth());
        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
    }

    private static List<String> keys(FirebaseDatabasePhotoDBItemController controller) {
        List<String> keys = new ArrayList<>();
        for (Object item : controller.getItems()) {
            keys.add(((PhotoDBItem) item).getKey());
        }
        return keys;
    }
}
