package com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Uploads a bitmap as two PNGs, a 100x100 centre-cropped thumbnail and the full image. It reports
 * both links together once both have finished.
 */
public class FirebaseStoragePhotoDbItemController extends FirebaseStorageAbstractController {

    private static final int THUMBSIZE = 100; //The pixel size of the photo thumnail images
    private static final String FIREBASE_IMAGES_DIR = "images"; //The storage pathway for firebase
    private static final String CLASS_TAG = "FbStorPhotoCont";

    private String thumbUrl; //The identifying link to the thumbnail that is on firebase
    private String mainUrl; //The identifying link to the main image that is on firebase

    public FirebaseStoragePhotoDbItemController(String rootLink){
        super(rootLink);
        thumbUrl = null;
        mainUrl = null;
    }

    @Override
    public void upload(Object dataToUpload) {
        // A null argument fails instanceof and reaches the outer else as a failure.
        if(dataToUpload instanceof Bitmap){
            Bitmap tempBitmap = (Bitmap)dataToUpload;
            if(tempBitmap != null){
                Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(tempBitmap,
                        THUMBSIZE,THUMBSIZE);
                ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbStream);
                tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteThumbs = thumbStream.toByteArray();
                byte[] bytes = baos.toByteArray();

                // The two uploads run concurrently and may finish in either order. A link left by
                // an earlier pair where one upload failed is dropped first.
                thumbUrl = null;
                mainUrl = null;
                startBitmapUpload(byteThumbs,"thumb_");
                startBitmapUpload(bytes, "main_");
            }else {
                notifyObserversFailure();
            }
        }else {
            notifyObserversFailure();
        }
    }

    private void startBitmapUpload(byte[] data, String prefix){
        //Getting a unique name based off of the current time and a random id
        String uniqueName = prefix + (System.currentTimeMillis()/1000) + "_" + UUID.randomUUID() + ".png";

        //Creating the path to the firebase storage image folder location
        StorageReference dirPath = storageRef.child(FIREBASE_IMAGES_DIR + "/" + uniqueName);
        OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(CLASS_TAG, "onFailure: Storage upload failed");
                // If one upload fails, failure is reported; the other's link is dropped when the
                // next pair starts.
                notifyObserversFailure();
            }
        };
        dirPath.putBytes(data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(CLASS_TAG, "onSuccess: Upload success");
                taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        String link = uri.toString();
                        if(prefix.startsWith("thumb")){
                            thumbUrl = link;
                        }
                        if(prefix.startsWith("main")){
                            mainUrl = link;
                        }

                        //Once both URLs have been obtained, we can notify our observers of data to store onto
                        //  the FirebaseDatabase
                        if(thumbUrl != null && mainUrl != null){
                            notifyObserversSuccess(mainUrl, thumbUrl, uniqueName);
                            mainUrl = null;
                            thumbUrl = null;
                        }
                    }
                }).addOnFailureListener(failureListener);
            }
        }).addOnFailureListener(failureListener);
    }
}
