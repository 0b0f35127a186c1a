package com.google.firebase.storage;

/**
 * Stand-in for Firebase's UploadTask (see FirebaseStorage). The upload itself is a
 * play-services-tasks Task of this TaskSnapshot.
 */
public class UploadTask {

    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) {
            this.storage = storage;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }
}
