package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Firebase's StorageReference (see FirebaseStorage): a file path in the bucket's
 * folder.
 */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /**
     * Stores the bytes as this reference's file. The task's snapshot carries this reference; its
     * listeners are called later on the main looper.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> result = new TaskCompletionSource<>();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            result.setResult(new UploadTask.TaskSnapshot(this));
        } catch (IOException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    /**
     * The link to the stored file, its file:// Uri; it fails when nothing is stored here.
     */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> result = new TaskCompletionSource<>();
        if (file.isFile()) {
            result.setResult(Uri.fromFile(file));
        } else {
            result.setException(new FileNotFoundException(file.getPath()));
        }
        return result.getTask();
    }
}
