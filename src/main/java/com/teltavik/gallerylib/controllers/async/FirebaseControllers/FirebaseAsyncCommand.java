package com.teltavik.gallerylib.controllers.async.FirebaseControllers;

import com.google.firebase.database.DatabaseReference;

/**
 * A unit of database work run against the database root.
 */
public interface FirebaseAsyncCommand {

    void execute(DatabaseReference dbInstance);
}
