/*
 * Lets the user choose an existing image or take a new one with the camera, crops it to a square
 * with UCrop, then starts GalleryUploadActivity with the cropped file's URI. A button click
 * records the source in activitySource, stores the target in the static currentUri and starts an
 * activity for a result. onActivityResult then starts the crop. The crop result either checks the
 * MIME type (picked images) or adds the camera file to the media index, then opens the upload
 * screen. Permission state is read at setup into two maps, updated from the request callback, and
 * consulted by hasPermission instead of the system. The storage observer turns a finished file
 * upload into a PhotoDBItem for the database controller, whose observer reports the outcome with a
 * toast.
 */
package com.teltavik.gallerylib.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabaseAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations.FirebaseStorageAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations.FirebaseStoragePhotoDbItemController;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.squareup.picasso.Target;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GalleryInfoActivity extends AppCompatActivity
{
    /**
     * The two activity request codes must differ from each other and from UCrop.REQUEST_CROP,
     * because onActivityResult branches only on requestCode.
     */
    private static final int CODE_TAKE_IMAGE = 20;
    private static final int CODE_PICK_IMAGE = 10;
    private static final String CLASS_TAG = "GallCompAct";
    /**
     * This is the extra key under which startUploadActivity passes the cropped image's URI as a
     * string.
     */
    public static final String UPLOAD_TASK_KEY = "upload_gallery_picture";
    private static final String FILE_PROVIDER_NAME = "com.example.photofest.fileprovider";
    /**
     * Used as the name of the subfolder, under the public Pictures directory, where
     * getOutputMediaFile places images.
     */
    private static final String PACKAGE_NAME = "com.example.photofest";

    /**
     * This location is handed to the storage controller's constructor in setupControllers.
     */
    private static final String FIREBASE_URL = "gs://photo-bucket.example";
    /**
     * Being static, these URIs outlive this instance and carry over to a new one, such as the
     * instance reload starts. currentUri is the crop source (the camera's output file or the
     * picked image's URI), and croppedUri is the crop destination.
     */
    private static Uri currentUri;
    private static Uri croppedUri;
    private static String currentPhotoPath;
    private ProgressDialog uploadDialog;
    private static final int PERMISSIONS_CALL_CODE = 500;
    /**
     * requiredPermissions lists which permissions to check. After generateUngrantedPermissions,
     * every key sits in exactly one of ungrantedPermissions or grantedPermissions.
     */
    private Map<String, Integer> requiredPermissions;
    private Map<String, Integer> ungrantedPermissions;
    private Map<String, Integer> grantedPermissions;
    private FirebaseDatabaseAbstractController fbDatabaseController;
    private FirebaseStorageAbstractController fbStorageController;
    private IAsyncTaskObserver fbDatabaseObserver;
    private IAsyncTaskObserver fbStorageObserver;
    /**
     * Holds CODE_PICK_IMAGE or CODE_TAKE_IMAGE once a button launches something, and 0 before
     * that. After cropping, any value other than CODE_PICK_IMAGE follows the camera branch.
     */
    private int activitySource;

    // UI Elements
    private Button pickButton;
    private Button takeButton;
    private TextView competitionText;

    private Target picassoTarget;

    // bool for if the setup process is completed
    private boolean setup = false;

    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_competition);

        // Initialize fields, ect
        initRequiredPermissions();
        // Order matters: generateUngrantedPermissions iterates requiredPermissions,
        // requestGalleryPermissions reads ungrantedPermissions, and setupControllers writes into
        // the competitionText view that setupViews finds. The permission request is asynchronous,
        // so the buttons can be tapped before the user answers, and hasPermission stays false for
        // those permissions until onRequestPermissionsResult runs.
        generateUngrantedPermissions();
        requestGalleryPermissions();
        setupViews();
        setupControllers();

        setup = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(!setup)
        {
            initRequiredPermissions();
            generateUngrantedPermissions();
            requestGalleryPermissions();
            setupViews();
            setupControllers();

            setup = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuinflater = new MenuInflater(this);
        menuinflater.inflate(R.menu.gallery_comp_terms, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.gallery_comp_terms_id)
        {
            // The terms URL comes from the database controller's settings. When getSetting returns
            // null, only a toast is shown.
            String termsLink = (String) ((FirebaseDatabasePhotoDBItemController)fbDatabaseController).getSetting(FirebaseDatabasePhotoDBItemController.TERMS_URL_KEY);
            if(termsLink != null)
            {
                // ACTION_VIEW with the parsed URL lets the system choose an app to open it.
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                launchBrowser.setData(Uri.parse(termsLink));
                startActivity(launchBrowser);
            }
            else
            {
                Toast.makeText(this, "There was a problem retrieving the URL.", Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // PERMISSIONS

    private void initRequiredPermissions()
    {
        // The map is rebuilt on each call, so repeating the setup sequence does not pile up
        // entries.
        requiredPermissions = new HashMap<>();
        // The values are placeholders; only the keys matter here.
        requiredPermissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        requiredPermissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        requiredPermissions.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_DENIED);
        requiredPermissions.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
    }

    private void generateUngrantedPermissions()
    {
        // Both maps are replaced, not merged. Example: with CAMERA and INTERNET granted and
        // storage denied, grantedPermissions holds CAMERA and INTERNET, and ungrantedPermissions
        // holds both storage permissions.
        grantedPermissions = new HashMap<>();
        ungrantedPermissions = new HashMap<>();
        for(String permission : requiredPermissions.keySet())
        {
            if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            {
                // hasPermission looks only at whether a key is present in grantedPermissions.
                grantedPermissions.put(permission, PackageManager.PERMISSION_GRANTED);
            }
            else
            {
                ungrantedPermissions.put(permission, PackageManager.PERMISSION_DENIED);
            }
        }
    }

    private void requestGalleryPermissions()
    {
        // No dialog appears when everything is granted. Otherwise all ungranted names go out in
        // one request, whose answer arrives in onRequestPermissionsResult with
        // PERMISSIONS_CALL_CODE.
        if (ungrantedPermissions.size() > 0)
        {
            Set<String> ungrantedPerms = ungrantedPermissions.keySet();
            ActivityCompat.requestPermissions(this,
                    ungrantedPerms.toArray(new String[ungrantedPerms.size()]),
                    PERMISSIONS_CALL_CODE);
        }
    }

    // Get a correct file to dump the image
    private static File getOutputMediaFile()
    {
        // Get a directory to dump the image
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PACKAGE_NAME);
        // Create the directory if it does not already exist
        if (!mediaStorageDir.exists())
        {
            // Stop if we cannot create a directory
            if (!mediaStorageDir.mkdirs()) { return null; }
        }

        // Get a timestamp string
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // The name is "IMG_" plus a second-resolution stamp in the yyyyMMdd_HHmmss pattern plus
        // ".png", so two calls within the same second return the same path. Null is returned only
        // when the folder is missing and cannot be created.
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".png" );
    }

    // Register the activity's views
    private void setupViews()
    {
        // Set the title
        Toolbar toolbar = findViewById(R.id.gallery_comp_toolbar);
        toolbar.setTitle(getString(R.string.gallery_comp_upload_title));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        setSupportActionBar(toolbar);
        // After setSupportActionBar, the support action bar is this toolbar, so it is non-null
        // here.
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Find the buttons
        pickButton = findViewById(R.id.gallery_fragment_pick_button);
        pickButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Read storage, write storage and camera must all be recorded as granted in
                // grantedPermissions; otherwise only the no-permission toast appears.
                if(hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA))
                {
                    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickIntent.setType("image/*");

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");

                    // The chooser offers GET_CONTENT handlers, with the media-store ACTION_PICK
                    // intent added as an extra initial choice, so document pickers and gallery
                    // apps appear in one list.
                    Intent chooserIntent = Intent.createChooser(pickIntent, "Select Image");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });

                    File mediaFile = getOutputMediaFile();
                    // A null file means the Pictures subfolder could not be created. In that case
                    // nothing is launched and no message is shown.
                    currentUri = mediaFile == null ? null : Uri.fromFile(mediaFile);
                    if (currentUri != null)
                    {
                        chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentUri.toString());

                        // Every activity that can handle the chooser intent gets read and write
                        // access to currentUri.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList)
                        {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, currentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // A failure to launch is only logged, and activitySource is still set
                        // below.
                        try { startActivityForResult(chooserIntent, CODE_PICK_IMAGE); }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            Log.d(CLASS_TAG, "Something went wrong with the camera.");
                        }

                        activitySource = CODE_PICK_IMAGE;
                    }
                }
                else
                {
                    Toast.makeText(GalleryInfoActivity.this, R.string.gallery_no_permission_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        takeButton = findViewById(R.id.gallery_fragment_take_button);
        takeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA))
                {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File mediaFile = getOutputMediaFile();
                    currentUri = mediaFile == null ? null : Uri.fromFile(mediaFile);
                    if (currentUri != null)
                    {
                        // The camera is told to write the full image to currentUri, so for this
                        // source onActivityResult keeps currentUri instead of reading the returned
                        // intent's data.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentUri);
                        startActivityForResult(takePictureIntent, CODE_TAKE_IMAGE);

                        // This is set as soon as startActivityForResult returns. The result only
                        // arrives later in onActivityResult, so the value is in place by then.
                        activitySource = CODE_TAKE_IMAGE;
                    }
                }
                else
                {
                    Toast.makeText(GalleryInfoActivity.this, R.string.gallery_no_permission_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Competition description
        competitionText = findViewById(R.id.gallery_comp_text_view);
    }

    private void setupControllers()
    {
        // Setup controllers
        fbDatabaseController = new FirebaseDatabasePhotoDBItemController();
        fbStorageController = new FirebaseStoragePhotoDbItemController(FIREBASE_URL);

        // Create observers
        fbDatabaseObserver = new GalleryFragmentDatabaseObserver();
        fbStorageObserver = new GalleryFragmentStorageObserver();

        // Register observers
        fbDatabaseController.registerControllerObserver(fbDatabaseObserver);
        fbStorageController.registerControllerObserver(fbStorageObserver);

        String compText = (String) ((FirebaseDatabasePhotoDBItemController)fbDatabaseController).getSetting(FirebaseDatabasePhotoDBItemController.COMP_TEXT_KEY);
        // When the setting is null, the text from the layout stays.
        if(compText != null){ competitionText.setText(compText); }
    }

    // PERMISSIONS
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only this activity's own request code is handled. permissions and grantResults are
        // parallel arrays, so index i pairs a name with its result. Denied entries stay in
        // ungrantedPermissions, and an empty result array changes nothing.
        switch (requestCode){
            case PERMISSIONS_CALL_CODE:
            {
                for(int i = 0; i < grantResults.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        ungrantedPermissions.remove(permissions[i]);
                        grantedPermissions.put(permissions[i], PackageManager.PERMISSION_GRANTED);
                    }
                }
            }
        }
    }

    // Checks the locally recorded permission state, not the live system state
    private boolean hasPermission(String perm)
    {
        // A permission granted later from system settings counts only once
        // generateUngrantedPermissions runs again.
        if(grantedPermissions.containsKey(perm)) { return true; }
        else { return false; }
    }

    // Add the picture to the device's gallery
    private void galleryAddPic()
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        // Rebuilds a file URI from currentUri's path, so it names the right file only when
        // currentUri is a file URI, as the camera branch sets it.
        File f = new File(currentUri.getPath());
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        // The media scanner broadcast asks the system to index that file so that gallery apps list
        // it.
        this.sendBroadcast(mediaScanIntent);
    }

    // Helper func
    private void startUploadActivity()
    {
        Intent intent = new Intent(this, GalleryUploadActivity.class);
        // croppedUri must already have been set by the crop step in onActivityResult.
        intent.putExtra(UPLOAD_TASK_KEY, croppedUri.toString());
        startActivity(intent);
    }

    // This restarts the activity
    public void reload()
    {
        // Restarts the activity with the intent that launched it: finish, then start, with
        // animations suppressed by the zero transitions and FLAG_ACTIVITY_NO_ANIMATION. The new
        // instance begins with setup false and fresh permission maps, while the static URIs carry
        // over.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private static String getMimeType(String url)
    {
        String type = null;
        // Example: a URL ending in ".png" gives the extension "png" and the type "image/png". An
        // extension the system does not know gives a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs the same setup sequence as onCreate, but only if setup is still false.
        if(!setup)
        {
            initRequiredPermissions();
            generateUngrantedPermissions();
            requestGalleryPermissions();
            setupViews();
            setupControllers();

            setup = true;
        }

        // A cancelled pick, capture or crop ends the flow with only a log line.
        if(resultCode == RESULT_CANCELED) { Log.d(CLASS_TAG, "Something went wrong, resultCode: " + resultCode); }
        else
        {
            // Second stage: the crop has finished.
            if (requestCode == UCrop.REQUEST_CROP)
            {
                if (resultCode == RESULT_OK)
                {
                    if (activitySource == CODE_PICK_IMAGE)
                    {
                        Log.d(CLASS_TAG, "Image select ok");
                        String imageType = getMimeType(croppedUri.toString());
                        // The crop destination always ends in ".png" because it comes from
                        // getOutputMediaFile, so the type is "image/png" and the check passes.
                        // Types ending in jpeg or jpg are also accepted.
                        if (imageType.toLowerCase().endsWith("png") || imageType.toLowerCase().endsWith("jpeg") || imageType.toLowerCase().endsWith("jpg")) { startUploadActivity(); }
                        else { Toast.makeText(this, R.string.gallery_fragment_png_format_error, Toast.LENGTH_LONG).show(); }
                    }
                    else
                    {
                        // Camera path: the captured original at currentUri is indexed, and the
                        // cropped copy is uploaded.
                        galleryAddPic();
                        startUploadActivity();
                    }
                }
            }
            else if ((requestCode == CODE_TAKE_IMAGE || requestCode == CODE_PICK_IMAGE) && resultCode == RESULT_OK)
            {
                // Get the image source
                if (activitySource == CODE_PICK_IMAGE) { currentUri = data.getData(); }

                // A new timestamped file receives the crop output.
                croppedUri = Uri.fromFile(getOutputMediaFile());
                // Forces a square crop no larger than the uploaded size.
                Intent intent = UCrop.of(currentUri, croppedUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(GalleryUploadActivity.MAINSIZE, GalleryUploadActivity.MAINSIZE)
                        .getIntent(this);
                // The crop's result comes back to this method with UCrop.REQUEST_CROP and takes
                // the branch above.
                startActivityForResult(intent, UCrop.REQUEST_CROP);
            }
        }

        // This is checked apart from the branches above, because a crop failure arrives with this
        // result code rather than RESULT_OK or RESULT_CANCELED. UCrop.getError reads the Throwable
        // from the result intent.
        if (resultCode == UCrop.RESULT_ERROR)
        {
            final Throwable cropError = UCrop.getError(data);
            Log.d("RAWR", cropError.getMessage());
        }
    }

    // Database Observers

    private class GalleryFragmentDatabaseObserver implements IAsyncTaskObserver
    {
        private static final String CLASS_TAG = "PicChoDbObs";

        @Override
        public void notifySuccess(Object... data)
        {
            // Success and failure both close the upload dialog and differ only in the toast text.
            Log.d(CLASS_TAG, "notifySuccess: Database reported a success");

            // Get rid of pop up
            uploadDialog.dismiss();
            Toast.makeText(GalleryInfoActivity.this, R.string.upload_success_message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void notifyFailure(Object... data)
        {
            Log.d(CLASS_TAG, "notifyFailure: Database reported a success");

            // Get rid of pop up
            uploadDialog.dismiss();
            Toast.makeText(GalleryInfoActivity.this, R.string.upload_failed_message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void notifyChange(Object... data)
        {
            Log.d(CLASS_TAG, "notifyChange: Database reported a success");
        }
    }

    // Storage Observers

    private class GalleryFragmentStorageObserver implements IAsyncTaskObserver
    {
        private static final String CLASS_TAG = "PicChoiceStorObs";

        @Override
        public void notifySuccess(Object... data)
        {
            Log.d(CLASS_TAG, "notifySuccess: Storage reported a success");

            // The payload must be the photo URL, thumbnail URL and file name as the first three
            // arguments, all strings. Any other payload is only logged.
            if(data != null && data.length >= 3 && data[0] instanceof String && data[1] instanceof String && data[2] instanceof String)
            {
                String photoUrl = (String) data[0];
                String thumbUrl = (String) data[1];
                String name = (String) data[2];

                List dataList = new ArrayList<>();
                // The record is built with an empty key and visible true; every other field is
                // empty.
                dataList.add(new PhotoDBItem(name, photoUrl, thumbUrl));

                // Upload
                fbDatabaseController.uploadData(dataList, "");
            }
        }

        @Override
        public void notifyFailure(Object... data)
        {
            Log.d(CLASS_TAG, "notifyFailure: Storage reported a success");
        }

        @Override
        public void notifyChange(Object... data)
        {
            Log.d(CLASS_TAG, "notifyChange: Storage reported a success");
        }
    }

    // Helper methods

    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts generated digits between prefix and suffix, so names stay unique
        // even within one second. The file lives in app-specific external storage, and an
        // IOException propagates if it cannot be created.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    private Bitmap fileToBitmap(String path)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 uses four bytes per pixel, so a 4000 by 3000 image needs 48,000,000 bytes.
            // Running out of memory shows a toast and returns null, and decodeFile itself returns
            // null for a file it cannot decode.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(path, options);
        }
        catch(OutOfMemoryError e)
        {
            Toast.makeText(this, R.string.gallery_comp_image_too_big_error, Toast.LENGTH_LONG).show();
            return null;
        }
    }
}
