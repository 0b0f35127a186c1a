package com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;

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
                Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail((Bitmap)dataToUpload,
                        THUMBSIZE,THUMBSIZE);
                ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbStream);
                ((Bitmap)dataToUpload).compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteThumbs = thumbStream.toByteArray();
                byte[] bytes = baos.toByteArray();

                // The two uploads run concurrently and may finish in either order.
                startBitmapUpload(byteThumbs,"thumb_");
                startBitmapUpload(bytes, "main_");
            }else {
                notifyObserversFailure();
            }
        }else {
            notifyObserversFailure();
        }
    }

    private void startBitmapUpload(byte[] data, String uId){
        String counter = uId;

        //Getting a unique name based off of the current time
        String uniqueName = counter + (System.currentTimeMillis()/1000) + ".png";

        //Creating the path to the firebase storage image folder location
        StorageReference dirPath = storageRef.child(FIREBASE_IMAGES_DIR + "/" + uniqueName);
        dirPath.putBytes(data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(CLASS_TAG, "onSuccess: Upload success");
                String link = taskSnapshot.getUploadSessionUri().toString();
                if(uId.startsWith("thumb")){
                    thumbUrl = link;
                }
                if(uId.startsWith("main")){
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
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(CLASS_TAG, "onFailure: Storage upload failed");
                // If one upload fails, failure is reported, but the other may still succeed and
                // leave its link set for the next pair.
                notifyObserversFailure();
            }
        });
    }
}
