/*
 * Toggles one user's like on a photo by adding or removing their uid in the list stored at
 * likes/<photo key>. The change runs inside a database transaction, so toggles that other users
 * make at the same time are not lost. doTransaction edits the list and records the new count and
 * liked state in fields. onComplete passes them to the AsyncLikeCallback once the write is
 * committed.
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

public class LikesUpdateCommand implements FirebaseAsyncCommand {

    private static final String LIKES_DIRECTORY = "likes";
    private PhotoDBItem data;
    private String uid;
    private int likes;
    private AsyncLikeCallback callback;
    private boolean isLiked;

    public LikesUpdateCommand(PhotoDBItem data, String uid, AsyncLikeCallback callback) {
        this.data = data;
        this.uid = uid;
        this.callback = callback;

    }

    // Toggles the user's like on the photo and reports the new state.
    @Override
    public void execute(DatabaseReference dbInstance) {
        // With no photo item there is no key to write under, so nothing is stored and the callback
        // is never called.
        if(data != null) {
            // Each run of doTransaction rebuilds the list from the value it is given, so a retry
            // toggles against the current stored list rather than a stale one.
            dbInstance.child(LIKES_DIRECTORY).child(data.getKey()).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // On a photo's first like the node is created as a one-element list holding
                    // this uid, so likes becomes 1.
                    if (mutableData.getValue() == null) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(uid);

                        mutableData.setValue(arrayList);
                        likes = arrayList.size();
                        isLiked = true;
                        return Transaction.success(mutableData);
                    } else {
                        ArrayList<String> arrayList = (ArrayList<String>) mutableData.getValue();
                        // Example: with stored [a, b], uid a leaves [b] with likes 1 and isLiked
                        // false, while uid c gives [a, b, c] with likes 3 and isLiked true.
                        if (arrayList.contains(uid)) {
                            arrayList.remove(uid);
                            isLiked = false;
                        } else {
                            arrayList.add(uid);
                            isLiked = true;
                        }
                        // The edited list becomes the transaction's new value only once it is
                        // passed to setValue.
                        mutableData.setValue(arrayList);
                        likes = arrayList.size();
                    }

                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // Reports the values from the last doTransaction run, which matches the
                    // committed write. A failed or aborted transaction stored nothing, so nothing
                    // is reported.
                    if (databaseError == null && committed) {
                        callback.setLikeCount(likes);
                        callback.setIsLiked(isLiked);
                    }
                }
            });
        }
    }
}
