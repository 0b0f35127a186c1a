/*
 * Reads a photo's like list stored at likes/<photo key> and reports how many users liked it and
 * whether the given uid is among them. The read runs as a transaction that returns the data
 * unchanged. doTransaction records its findings in fields, and onComplete hands them to the
 * AsyncLikeCallback. The stored value is a list of uids, so its size is the like count.
 */
package com.teltavik.gallerylib.ui.commands;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.FirebaseAsyncCommand;
import com.teltavik.gallerylib.model.PhotoDBItem;

import java.util.ArrayList;

public class GetLikeStatus implements FirebaseAsyncCommand  {

    private static final String LIKES_DIRECTORY = "likes";
    private PhotoDBItem data;
    private int likeCount;
    private boolean isLiked;
    private AsyncLikeCallback callback;
    private String uid;

    public GetLikeStatus(PhotoDBItem data, String uid, AsyncLikeCallback callback) {
        this.data = data;
        this.likeCount = 0;
        this.callback = callback;
        this.uid = uid;
    }

    @Override
    public void execute(DatabaseReference dbInstance) {
        // Because this is a transaction, doTransaction may run more than once, first against the
        // locally cached value. The fields keep the results of the last run.
        dbInstance.child(LIKES_DIRECTORY).child(data.getKey()).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A missing node means nobody liked the photo yet, so the count is 0 and the user
                // has not liked it.
                if (mutableData.getValue() == null) {
                    likeCount = 0;
                    isLiked = false;
                    return Transaction.success(mutableData);
                } else {
                    // Example: a stored list [a, b] with uid b gives isLiked true and likeCount 2.
                    ArrayList<String> arrayList = (ArrayList<String>) mutableData.getValue();
                    if(arrayList.contains(uid)) {
                        isLiked = true;
                    } else {
                        isLiked = false;
                    }
                    likeCount = arrayList.size();
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Reports the fields from the latest doTransaction run, or 0 and false if it never
                // ran. A read that failed reports nothing.
                if (databaseError == null) {
                    callback.setLikeCount(likeCount);
                    callback.setIsLiked(isLiked);
                }
            }
        });
    }
}
