/*
 * Takes the URI string of a picked image, shows a rotated square preview, and on the button
 * uploads a 750 by 750 version with the form's name, email and comment. onCreate reads the EXIF
 * orientation before building the views, because both the preview and the upload use the resulting
 * rotationAdjustment. On click, Picasso delivers the cropped bitmap to picassoUploadTarget, which
 * shows the spinner and runs CompressImageAsyncTask; that task passes the bitmap to the storage
 * controller. StorageListener turns the returned URLs into a PhotoDBItem for the database
 * controller, and DatabaseListener closes the dialog and the activity whichever way the write
 * ends.
 */
package com.teltavik.gallerylib.ui.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabaseAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations.FirebaseStorageAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations.FirebaseStoragePhotoDbItemController;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryUploadActivity extends AppCompatActivity
{
    private static final String CLASS_TAG = "GallUploadAct";
    private EditText editTextName;
    private EditText editTextEmail;
    private EditText editTextComment;
    private ImageView headerImage;
    private Button uploadButton;
    private String filePath;
    /**
     * Side in pixels of the uploaded square; GalleryIsolatedImageActivity resizes to the same
     * value.
     */
    static final int MAINSIZE = 750;
    private Bitmap image;
    private Target picassoUploadTarget;
    private static Target picassoStorageTarget;
    private Target picassoWatermarkTarget;
    /**
     * Degrees passed to Picasso's rotate for both preview and upload: 0, or the negated EXIF angle
     * set in getImageProperties.
     */
    private int rotationAdjustment = 0;
    /**
     * Observers are kept in fields, and the controllers report storage and database results to
     * them.
     */
    private IAsyncTaskObserver databaseListener;
    private IAsyncTaskObserver storageListener;
    private ProgressDialog uploadDialog;
    private static final String FIREBASE_URL = "gs://YOUR_PROJECT_ID.appspot.com";
    /**
     * Both controllers are created in setupControllers, which onCreate calls after the views are
     * built; they are first used when the upload button is clicked.
     */
    private FirebaseDatabaseAbstractController fbDatabaseController;
    private FirebaseStorageAbstractController fbStorageController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_upload);

        // A URI string; getImageProperties parses it with Uri.parse for both API branches.
        filePath = getIntent().getStringExtra(GalleryInfoActivity.UPLOAD_TASK_KEY);

        //Bitmap stuff
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // A missing extra ends the activity here; the return stops onCreate before
        // getImageProperties would parse a null string.
        if(filePath == null)
        {
            Toast.makeText(this,"There was a problem loading the image.",Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //get information from the exif
        getImageProperties();

        //views must be set up after the exif data is read so the rotation is known
        setupViews();

        // Registers StorageListener and DatabaseListener so upload results reach this activity.
        setupControllers();

    }


    private void storeImage()
    {
        picassoUploadTarget = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                image = bitmap;

                Log.d(CLASS_TAG,"onBitmapLoaded Success");
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                Log.d(CLASS_TAG,"onBitmapLoaded Failure");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
                Log.d(CLASS_TAG,"onBitmapLoaded Preparing... : ");
            }
        };

        //load image into the target
        Picasso.with(getApplicationContext())
                    .load(filePath)
                    .resize(MAINSIZE, MAINSIZE)
                    .centerCrop()
                    .rotate(rotationAdjustment)
                    .into(picassoStorageTarget);
    }

    /**
     * Will read exif data to understand the orientation of the picture so that we can transform it
     * later so that it is rotated to the correct angle
     */
    private void getImageProperties()
    {
        //initialise rotatation
        rotationAdjustment = 0;

        // Stays null if opening or parsing fails, and the null check below then leaves the
        // rotation at 0.
        ExifInterface exifInterface = null;

        InputStream instream = null;

        try
        {
            // Below API 24 the framework ExifInterface only takes a file path, the URI's path; from
            // 24 it also takes a stream, so the URI is opened through the content resolver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                exifInterface = new ExifInterface(Uri.parse(filePath).getPath());
            }
            else
            {
                instream = getContentResolver().openInputStream(Uri.parse(filePath));
                exifInterface = new ExifInterface(instream);

            }
        }
        catch (Exception e)
        {
            // finish() does not return from this method: onCreate still goes on to setupViews and
            // setupControllers while the activity closes.
            Toast.makeText(this,"There was a problem loading the image.",Toast.LENGTH_LONG).show();
            Log.d(CLASS_TAG,e.getMessage());
            finish();
        }
        finally
        {
            // Closing is done in finally so the stream is released on both success and failure.
            // ExifInterface reads its attributes in the constructor, so the values stay available
            // afterwards.
            if(instream != null)
            {
                try
                {
                    instream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        //the image could not be read, nothing to rotate
        if (exifInterface == null)
        {
            return;
        }

        //get orientation value
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        //convert orientation to degrees
        int degrees = exifToDegrees(orientation);

        //multiply by -1 to get the negative rotation instead
        if (degrees != 0)
        {
            // Example: ORIENTATION_ROTATE_90 maps to 90 in exifToDegrees, so rotationAdjustment
            // becomes -90. A normal orientation leaves it at the 0 set above.
            rotationAdjustment = degrees * -1;
        }
    }

    private void setupViews()
    {
        //hook objects up from the xml
        editTextName = findViewById(R.id.gallery_upload_name_text_field);
        editTextEmail = findViewById(R.id.gallery_upload_email_text_field);
        editTextComment = findViewById(R.id.gallery_upload_comment_text_field);
        headerImage = findViewById(R.id.gallery_upload_image_header);
        uploadButton = findViewById(R.id.gallery_upload_button);

        uploadDialog = new ProgressDialog(this);
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        uploadDialog.setMessage(getString(R.string.gallery_upload_message));
        // Neither back nor an outside touch can close the spinner; only the listeners and the
        // bitmap failure path dismiss it.
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);

        //Get screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //get smaller dimensions between width / height
        int shortestWidth;

        // Takes the shorter screen side so the preview fits either orientation. A 1080 by 1920
        // portrait screen gives 1080, so the preview is 540 by 540.
        if(metrics.heightPixels > metrics.widthPixels)
        {
            shortestWidth = metrics.widthPixels;
        }
        else{
            shortestWidth = metrics.heightPixels;
        }

        // Uses the same centerCrop and rotation as the upload, so the preview matches the uploaded
        // framing at a smaller size.
        Picasso.with(getApplicationContext())
                .load(filePath)
                .resize(shortestWidth / 2, shortestWidth / 2)
                .centerCrop()
                .rotate(rotationAdjustment)
                .into(headerImage);

        editTextName.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gallery_edit_text_background));
        editTextEmail.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gallery_edit_text_background));
        editTextComment.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gallery_edit_text_background));

        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Every click starts a new Picasso load and replaces picassoUploadTarget.
                uploadImage();

            }
        });

    }

    private void setupControllers()
    {
        fbDatabaseController = new FirebaseDatabasePhotoDBItemController();
        fbStorageController = new FirebaseStoragePhotoDbItemController(FIREBASE_URL);
        databaseListener = new DatabaseListener();
        storageListener = new StorageListener();
        fbDatabaseController.registerControllerObserver(databaseListener);
        fbStorageController.registerControllerObserver(storageListener);
    }

    /**
     * Will return whether or not the emailToVerify string is in fact a valid email address
     */
    public static boolean isEmailValid(String emailToVerify)
    {
        // Null and "" both count as invalid here, so the pattern is never applied to them.
        if (TextUtils.isEmpty(emailToVerify))
        {
            return false;
        }
        else
        {
            // matches() requires the whole string to fit Patterns.EMAIL_ADDRESS, not just a
            // substring.
            return Patterns.EMAIL_ADDRESS.matcher(emailToVerify).matches();
        }
    }


    /**
     * Will upload the image and then the fields entered by the user
     */
    private void uploadImage()
    {
        // Stored in the field before into() so the weakly held target is still reachable when the
        // bitmap arrives.
        picassoUploadTarget = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                // The spinner appears only once the bitmap is ready. From here the listeners, not
                // the user, dismiss it.
                uploadDialog.show();

                // Hands the already cropped and rotated bitmap to the task, whose onPostExecute
                // starts the storage upload.
                new CompressImageAsyncTask().execute(bitmap);

                Log.d(CLASS_TAG,"onBitmapLoaded Success");
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                // The activity stays open on a failed load, so the user can press upload again.
                uploadDialog.dismiss();

                Toast.makeText(GalleryUploadActivity.this,"Failed to upload image.",Toast.LENGTH_LONG).show();

                Log.d(CLASS_TAG,"onBitmapLoaded Failure");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
                Log.d(CLASS_TAG,"onBitmapLoaded Preparing... : ");
            }
        };

        // As in the preview, centerCrop keeps the proportions: 4000 by 3000 is scaled by 0.25 and
        // its middle 750 by 750 kept.
        Picasso.with(getApplicationContext())
                    .load(filePath)
                    .resize(MAINSIZE, MAINSIZE)
                    .centerCrop()
                    .rotate(rotationAdjustment)
                    .into(picassoUploadTarget);

    }

    /**
     * Only the three pure rotation tags map to angles. Any other value, including normal,
     * undefined or mirrored orientations, gives 0, and no rotation is applied.
     */
    private static int exifToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        else
        {
            return 0;
        }
    }

    /**
     * doInBackground returns its input unchanged, so the real work is in onPostExecute, which runs
     * on the main thread and starts the storage upload.
     */
    private class CompressImageAsyncTask extends AsyncTask<Bitmap, Integer, Bitmap>
    {

        @Override
        protected Bitmap doInBackground(Bitmap... params)
        {
            //params[0] = original bitmap
            return params[0];
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);

            // Keeps the spinner up while storage works; it stays until a listener dismisses it.
            uploadDialog.show();

            // The outcome is reported to StorageListener, registered in setupControllers.
            fbStorageController.upload(bitmap);
        }

        private Bitmap addWaterMark(Bitmap src)
        {
            Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.logo_gradient);

            Canvas canvas = new Canvas(result);

            canvas.drawBitmap(src,0,0, null);

            canvas.drawBitmap(watermark, canvas.getWidth() - watermark.getWidth(),  canvas.getHeight() - watermark.getHeight(), null);

            return result;
        }

        private Bitmap compressImage(Bitmap bitmap)
        {
            Bitmap resizedBitmap = Bitmap.createBitmap(MAINSIZE, MAINSIZE, Bitmap.Config.ARGB_8888);
            float originalWidth = bitmap.getWidth();
            float originalHeight = bitmap.getHeight();
            Canvas canvas = new Canvas(resizedBitmap);
            float scaleWidth = MAINSIZE / originalWidth;
            float scaleHeight = scaleWidth;

            Matrix matrix = new Matrix();
            //centre the scaled image vertically
            matrix.postTranslate(0, (MAINSIZE - (scaleHeight * originalHeight)) / 2);
            matrix.preScale(scaleWidth, scaleHeight);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, matrix, paint);


            return resizedBitmap;
        }

    }

    /**
     * Handles the storage controller's results. Success leads to the database write, and failure
     * ends the activity.
     */
    private class StorageListener implements IAsyncTaskObserver
    {
        private static final String CLASS_TAG = "StorageListener";
        @Override
        public void notifySuccess(Object... args)
        {
            Log.d(CLASS_TAG,"notifySuccess: Storage reported a success");

            // The success toast appears at the storage stage, and DatabaseListener shows it again
            // when the record is saved.
            Toast.makeText(getApplicationContext(),R.string.upload_success_message,Toast.LENGTH_LONG).show();

            // Expects the photo URL, thumbnail URL and file name, in that order and all Strings;
            // any other shape writes nothing to the database.
            if (args != null && args.length >= 3)
            {
                if(args[0] instanceof String && args[1] instanceof String && args[2] instanceof String)
                {
                    String photoUrl = (String) args[0];
                    String thumbUrl = (String) args[1];
                    String name = (String) args[2];

                    // The email is read as typed; nothing on this path calls isEmailValid.
                    String email = editTextEmail.getText().toString();

                    // The fields are read when storage reports back, so edits made during the
                    // upload are the ones saved with the record.
                    PhotoDBItem item = new PhotoDBItem("",name,photoUrl,thumbUrl,email,"android",true);
                    item.setComment(editTextComment.getText().toString());
                    item.setUserName(editTextName.getText().toString());

                    List<PhotoDBItem> items = new ArrayList<PhotoDBItem>();
                    items.add(item);

                    // Sends a single-item list. The result goes to DatabaseListener, which closes
                    // the dialog and the activity.
                    fbDatabaseController.uploadData(items,"");
                }
            }
        }

        @Override
        public void notifyFailure(Object... args)
        {
            Log.d(CLASS_TAG,"notifyFailure: Storage reported a success");
            // A storage failure skips the database write entirely and closes the activity after
            // the toast.
            Toast.makeText(getApplicationContext(),R.string.upload_failed_message,Toast.LENGTH_LONG).show();
            uploadDialog.dismiss();
            finish();
        }

        /**
         * Progress notifications are only logged; the spinner shows no percentage.
         */
        @Override
        public void notifyChange(Object... args)
        {
            Log.d(CLASS_TAG,"notifyChange: Storage reported a success");
        }
    }

    /**
     * Ends the upload flow: success and failure both dismiss the dialog and finish, differing only
     * in the toast shown.
     */
    private class DatabaseListener implements IAsyncTaskObserver
    {
        private static final String CLASS_TAG = "DatabaseListener";
        @Override
        public void notifySuccess(Object... args)
        {
            Log.d(CLASS_TAG,"notifySuccess: Database reported a success");

            Toast.makeText(getApplicationContext(),R.string.upload_success_message,Toast.LENGTH_LONG).show();

            uploadDialog.dismiss();
            finish();
        }

        @Override
        public void notifyFailure(Object... args)
        {
            Log.d(CLASS_TAG,"notifyFailure: Database reported a success");

            Toast.makeText(getApplicationContext(),R.string.upload_failed_message,Toast.LENGTH_LONG).show();

            uploadDialog.dismiss();
            finish();
        }

        @Override
        public void notifyChange(Object... args)
        {
            Log.d(CLASS_TAG,"notifyChange: Database reported a success");
        }
    }
}
