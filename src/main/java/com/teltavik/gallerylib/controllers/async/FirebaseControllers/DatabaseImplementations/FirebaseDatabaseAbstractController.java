/*
 * Base for database controllers that keep a list of items read in pages of pageLength keys,
 * starting from the database root. setupInitialList reads the first page, and each later
 * pageForward call adds the next one. Observers come through IAsyncTaskSubject, whose methods a
 * subclass supplies.
 */
package com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A database controller that reads its items page by page, pageLength at a time, and uploads new
 * ones.
 */
public abstract class FirebaseDatabaseAbstractController implements IAsyncTaskSubject {
    protected DatabaseReference rootDirRef;
    protected int pageLength;
    protected List<IAsyncTaskObserver> observers;

    public FirebaseDatabaseAbstractController() {
        // Without an argument, each page holds at most 20 items.
        this(20);
    }

    public FirebaseDatabaseAbstractController(int maxItemsPerQuery) {
        // Every query and upload of a subclass starts from this root reference.
        rootDirRef = FirebaseDatabase.getInstance().getReference();
        pageLength = maxItemsPerQuery;
        observers = new ArrayList<>();
    }

    abstract public void setupInitialList(String processId);

    abstract public void pageForward(String processId);

    abstract public void uploadData(Collection collection, String processId);

    abstract public Collection getItems();
}
