package com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.FirebaseAsyncCommand;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;
import com.teltavik.gallerylib.model.PhotoDBItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a list of photo items read page by page from the "photos" node, ordered by key, plus a
 * settings map read from the "settings" node. The first page reports success or failure to
 * observers; later pages report a change.
 */
public class FirebaseDatabasePhotoDBItemController extends FirebaseDatabaseAbstractController {
    /**
     * VARIABLES
     */
    private String cachedKey;
    /**
     * The last key read on the first page or on the newest page, hidden photos included. The next
     * page starts there.
     */
    private String lastKey;
    /**
     * getItems hands out this same instance, so callers see it grow as pages are appended.
     */
    private List<PhotoDBItem> photoList;

    private static final String PHOTOS_DIR = "photos";
    private static final String SETTINGS_DIR = "settings";
    private DatabaseReference photosDir;
    /**
     * Static, so every instance shares one map. It is filled only by the listener attached when
     * the first instance is built.
     */
    protected static HashMap<String, Object> fbSettings;
    private static final String CLASS_TAG = "FbDbPhotoItmCont";

    //Variables for extra settings that are stored in the database
    public static final String VISIBLE_KEY = "isVisibleToggle";
    public static final String COMP_TEXT_KEY = "competitionText";
    public static final String TERMS_URL_KEY = "termsLink";
    public static final String TAKE_PHOTO_KEY = "open";
    public static final String LIKES_KEY = "likes";

    /**
     * Constructors
     */

    public FirebaseDatabasePhotoDBItemController(){
        photoList = new ArrayList<>();

        //The following will be the main node where the application data is stored
        photosDir = rootDirRef.child(PHOTOS_DIR);

        createSettingsList();
    }

    public FirebaseDatabasePhotoDBItemController(int maxItemsPerQuery){
        super(maxItemsPerQuery);
        photoList = new ArrayList<>();

        //The following will be the main node where the application data is stored
        photosDir = rootDirRef.child(PHOTOS_DIR);

        createSettingsList();
    }

    /**
     * Generates a collection of app settings retrieved from the firebase database
     */
    private void createSettingsList(){
        // Only the first constructed controller attaches the settings listener. The map exists
        // before any data arrives, so getSetting returns null until the first onDataChange.
        if(fbSettings == null){
            //This section is more of a "once off" when first accessing the app.
            // Once the settings are obtained from firebase, they're only ever updated when
            // triggered from an event

            fbSettings = new HashMap<String, Object>();

            DatabaseReference dbSettingsRef = rootDirRef.child(SETTINGS_DIR);
            Query query = dbSettingsRef.orderByValue();
            // The listener stays attached, so later edits to the settings node are merged in. Only
            // put is called, so keys deleted in the database remain in the map.
            query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for(DataSnapshot singleSnapshot: snapshot.getChildren()){
                        // Values are stored as the database returns them, so a setting may be a
                        // String, Boolean, Long or nested Map.
                        fbSettings.put(singleSnapshot.getKey(), singleSnapshot.getValue());
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }

    /**
     * Controller methods
     */

    public void runDatabaseCommand(FirebaseAsyncCommand command) {
        if(command != null){
            command.execute(rootDirRef);
        }
    }

    /**
     * Returns null both before the settings have arrived and when the key does not exist.
     */
    public Object getSetting(String key){
        if(fbSettings != null){
            if(fbSettings.containsKey(key)){
                return fbSettings.get(key);
            }else return null;
        }else return null;
    }

    /**
     * Reads the first pageLength children once, by key. Observers get processId as the only
     * argument, and only when it is non-empty.
     */
    @Override
    public void setupInitialList(String processId) {
        // This should be a complete new query, used for the first load. Assumed list is already empty
        photosDir.orderByKey()
                .limitToFirst(pageLength)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Log.d(CLASS_TAG ,"onDataChange: snapshotChildCount= " + snapshot.getChildrenCount());

                        //Converting each child to a photo item

                        for(DataSnapshot singleSnapshot: snapshot.getChildren()){
                            lastKey = singleSnapshot.getKey();
                            //Checking if this item is visible at the time of the query
                            String visible = (String) singleSnapshot.child("visible").getValue();
                            if(visible != null) {
                                if (Boolean.parseBoolean(visible)) {
                                    String key = singleSnapshot.getKey();
                                    // Each child needs name, thumbURL and photoURL. A missing one
                                    // makes getValue() null, and toString then throws. "visible"
                                    // and "comment" are cast to String.
                                    String name = singleSnapshot.child("name").getValue().toString();
                                    String imgLink = singleSnapshot.child("thumbURL").getValue().toString();
                                    String originalLink = singleSnapshot.child("photoURL").getValue().toString();
                                    String comment = (String) singleSnapshot.child("comment").getValue();

                                    PhotoDBItem newItem = new PhotoDBItem(key, name, originalLink, imgLink);
                                    if(comment != null){
                                        newItem.setComment(comment);
                                        photoList.add(newItem);
                                    }else {
                                        photoList.add(newItem);
                                    }
                                }
                            }else {
                                String key = singleSnapshot.getKey();
                                String name = singleSnapshot.child("name").getValue().toString();
                                String imgLink = singleSnapshot.child("thumbURL").getValue().toString();
                                String originalLink = singleSnapshot.child("photoURL").getValue().toString();
                                String comment = (String) singleSnapshot.child("comment").getValue();

                                PhotoDBItem newItem = new PhotoDBItem(key, name, originalLink, imgLink);
                                if(comment != null){
                                    newItem.setComment(comment);
                                    photoList.add(newItem);
                                }else {
                                    photoList.add(newItem);
                                }
                            }

                        }

                        // An empty "photos" node reports failure, not an empty success.
                        if(snapshot == null || snapshot.getChildrenCount() == 0){
                            if(processId != null && !processId.isEmpty()){
                                notifyObserversFailure(processId);
                            }else {
                                notifyObserversFailure();
                            }
                        }else {
                            if(processId != null && !processId.isEmpty()){
                                notifyObserversSuccess(processId);
                            }else {
                                notifyObserversSuccess();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.d(CLASS_TAG ,"onCancelled: There was an error getting the data list, " +
                                "ERROR CODE: " + error.getCode());

                        // On error, observers receive processId, error code and message, or just
                        // code and message when there is no processId.
                        if(processId != null && !processId.isEmpty()){
                            notifyObserversFailure(processId,
                                    error.getCode(), error.getMessage());
                        }else {
                            notifyObserversFailure(error.getCode(), error.getMessage());
                        }
                    }
                });
    }

    /**
     * Needs the first page to have loaded. If the last key read is the same as on the previous
     * call (e.g. "k9" twice), no new query is made.
     */
    @Override
    public void pageForward(String processId) {
        //get the last key and cache it, so the same page isn't requested twice

        //get the next page from the database
        String nextKey = lastKey;
        if (cachedKey == null){
            Log.d(CLASS_TAG ,"pageForward: Caching first key");
            cachedKey = new String(nextKey);

            query(nextKey);
        }else {
            if(cachedKey.matches(nextKey)){
                Log.d(CLASS_TAG ,"pageForward: The previous key was caught again.");
            }else {
                Log.d(CLASS_TAG ,"pageForward: key being recached");
                cachedKey = nextKey;
                query(nextKey);
            }
        }
    }

    /**
     * Scans the whole list from the end, since an earlier page's listener fires again when one of
     * its photos changes.
     */
    private boolean keyAlreadyExists(String key){
        //Since the most recent items are towards the end of the list, we iterate from the back
        //  of the list
        for(int i=photoList.size()-1; i >= 0; i--){
            if(photoList.get(i).getKey().matches(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * startAt is inclusive, so the first child returned is the startKey item, already read.
     * A page therefore adds at most pageLength - 1 items. The listener stays attached and fires
     * again on changes in that range, which is why keys are checked for duplicates.
     */
    private void query(String startKey){
        photosDir.orderByKey()
                .startAt(startKey)
                .limitToFirst(pageLength)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Log.d(CLASS_TAG ,"onDataChange: snapshotSize= " + snapshot.getChildrenCount());
                        int i = 0;
                        for(DataSnapshot singleSnapshot: snapshot.getChildren()){
                            if(startKey.equals(cachedKey)){
                                lastKey = singleSnapshot.getKey();
                            }
                            // Skips the child equal to startKey, already read on the previous
                            // page.
                            if(i == 0){
                                //Ignoring the first snapshot
                                i++;
                            }else {
                                if(singleSnapshot == null){
                                    //Do nothing with this snapshot
                                }else {
                                    String key = singleSnapshot.getKey();
                                    if(keyAlreadyExists(key)){
                                        //Do nothing
                                    }else {
                                        String name = singleSnapshot.child("name").getValue().toString();
                                        String thumbLink = singleSnapshot.child("thumbURL").getValue().toString();
                                        String photoLink = singleSnapshot.child("photoURL").getValue().toString();
                                        String comment = (String) singleSnapshot.child("comment").getValue();
                                        String visible = (String) singleSnapshot.child("visible").getValue();
                                        // As on the first page, items whose "visible" is "false"
                                        // are left out, and items with no "visible" are kept.
                                        if(visible != null){
                                            if(Boolean.parseBoolean(visible)){
                                                PhotoDBItem newItem = new PhotoDBItem(key, name,
                                                        photoLink, thumbLink);
                                                if(comment != null){
                                                    newItem.setComment(comment);
                                                    photoList.add(newItem);
                                                }else {
                                                    photoList.add(newItem);
                                                }
                                            }
                                        }else {
                                            PhotoDBItem newItem = new PhotoDBItem(key, name,
                                                    photoLink, thumbLink);
                                            if(comment != null){
                                                newItem.setComment(comment);
                                                photoList.add(newItem);
                                            }else {
                                                photoList.add(newItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Fires even when no item was added, with no processId.
                        notifyObserversChange();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // Carries no processId and no error details.
                        notifyObserversFailure();
                    }
                });
    }

    /**
     * Accepts exactly one item, and the collection must be a List. A null, empty or larger
     * collection reports failure.
     */
    @Override
    public void uploadData(Collection collection, String processId) {
        if(collection != null){
            if(collection.size() == 1){
                PhotoDBItem dbItem = (PhotoDBItem)((List)collection).get(0);

                if(dbItem != null){
                    DatabaseReference dbRef = FirebaseDatabase.getInstance()
                            .getReference()
                            .child(PHOTOS_DIR);

                    // push() keys sort by creation time, so new uploads land at the end of the
                    // key-ordered pages.
                    String key = dbRef.push().getKey();

                    Map photoMap = new HashMap();

                    photoMap.put("client", dbItem.getClient());
                    photoMap.put("email", dbItem.getEmail());
                    photoMap.put("name", dbItem.getName());
                    photoMap.put("photoURL", dbItem.getPhotoUrl());
                    photoMap.put("thumbURL", dbItem.getThumbUrl());
                    photoMap.put("comment", dbItem.getComment());
                    photoMap.put("username", dbItem.getUserName());
                    // A "visible" value from the settings node overrides the item's own flag and
                    // is stored as a String, as the pages read it. fbSettings is never null here,
                    // since the constructor creates it.
                    if(fbSettings.containsKey(VISIBLE_KEY)){
                        //If firebase contains the visible key, we set it here
                        photoMap.put("visible",
                                String.valueOf(fbSettings.get(VISIBLE_KEY)));
                    }else {
                        photoMap.put("visible", Boolean.toString(dbItem.isVisible()));
                    }
                    photoMap.put("likeCount", 0);

                    Map<String, Object> newItem = new HashMap<>();
                    newItem.put(key, photoMap);
                    // Wrapping the item as {key: map} makes updateChildren write only this new
                    // child and leave its siblings untouched.
                    dbRef.updateChildren(newItem)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d(CLASS_TAG, "Database upload failed");
                                    // Neither outcome carries processId or data.
                                    notifyObserversFailure();
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    Log.d(CLASS_TAG, "Database upload success");
                                    notifyObserversSuccess();
                                }
                            });
                }else {
                    notifyObserversFailure();
                }
            }else {
                notifyObserversFailure();
            }
        }else {
            notifyObserversFailure();
        }
    }

    /**
     * Returns the live list, not a copy. The constructors always set it, so it is non-null.
     */
    @Override
    public Collection getItems() {
        if(photoList != null){
            return photoList;
        }else return null;
    }

    /**
     * Observer methods
     */

    @Override
    public void registerControllerObserver(IAsyncTaskObserver observer) {
        if(observer != null){
            this.observers.add(observer);
        }
    }

    @Override
    public void unregisterControllerObserver(IAsyncTaskObserver observer) {
        if(observer != null){
            this.observers.remove(observer);
        }
    }

    @Override
    public void notifyObserversSuccess(Object... data) {
        for(IAsyncTaskObserver observer: observers){
            observer.notifySuccess(data);
        }
    }

    @Override
    public void notifyObserversFailure(Object... data) {
        for(IAsyncTaskObserver observer: observers){
            observer.notifyFailure(data);
        }
    }

    @Override
    public void notifyObserversChange(Object... data) {
        for (IAsyncTaskObserver observer: observers) {
            observer.notifyChange(data);
        }
    }
}
