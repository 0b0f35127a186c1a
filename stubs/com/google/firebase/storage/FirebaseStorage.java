package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

/**
 * Stand-in for Firebase Storage (not served here, and its server can't be had): uploads are kept
 * as files on this machine, under java.io.tmpdir/firebase-storage/<bucket>/<path>.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * A reference into the bucket that a gs://bucket/path address names.
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        String path = uri.getPath() == null ? "" : uri.getPath();
        return new StorageReference(new File(new File(root, uri.getAuthority()), path));
    }
}
