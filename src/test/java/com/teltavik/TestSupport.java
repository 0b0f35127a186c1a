package com.teltavik;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh stand-in database for each test (Robolectric keeps static fields
 * between tests), seeding through updateChildren as the app writes, and waiting on work that
 * runs on real threads (Picasso, AsyncTask, the webcam's Timer).
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void freshDatabase() throws ReflectiveOperationException {
        for (Field field : new Field[]{FirebaseDatabase.class.getDeclaredField("instance"),
                FirebaseDatabasePhotoDBItemController.class.getDeclaredField("fbSettings")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void seed(String node, Map<String, Object> children) {
        FirebaseDatabase.getInstance().getReference().child(node).updateChildren(children);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Photos p00, p01, ... with a name, links, a comment and, when given, a "visible" value.
     */
    public static void seedPhotos(int count, String visible) {
        Map<String, Object> photos = new HashMap<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> photo = new HashMap<>();
            photo.put("name", "photo " + i);
            photo.put("photoURL", "file:///photos/main_" + i + ".png");
            photo.put("thumbURL", "file:///photos/thumb_" + i + ".png");
            photo.put("comment", "comment " + i);
            photo.put("visible", visible);
            photos.put(String.format("p%02d", i), photo);
        }
        seed("photos", photos);
    }

    public static DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    /**
     * Moves the main looper's clock on 100 ms at a time, giving real threads a moment each round.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 500 && !condition.getAsBoolean(); round++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    public static File pngFile(File folder, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picture", ".png", folder);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
