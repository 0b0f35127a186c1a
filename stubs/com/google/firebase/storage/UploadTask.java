package com.google.firebase.storage;

import android.net.Uri;

/**
 * Stand-in for Firebase's UploadTask (see FirebaseStorage). The upload itself is a
 * play-services-tasks Task of this TaskSnapshot.
 */
public class UploadTask {

    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final Uri uploadSessionUri;

        TaskSnapshot(Uri uploadSessionUri) {
            this.uploadSessionUri = uploadSessionUri;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
