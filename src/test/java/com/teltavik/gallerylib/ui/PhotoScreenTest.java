/*
 * Tests GalleryPrimaryImageActivity for one photo: its comment, its title and share label in both
 * languages, the share chooser, opening the isolated view, and liking then unliking. It also
 * checks that GalleryIsolatedImageActivity loads an image from a file URL. Before each test the
 * database is reset, an anonymous sign-in is made and likes/p05 is seeded with one other user's
 * like, so the like count starts at 1. open passes the photo in the "parcel" extra and idles the
 * main looper, so likes loaded after setup reach the views.
 */
package com.teltavik.gallerylib.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.teltavik.TestSupport;
import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations.FirebaseAuthAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations.FirebaseAuthAnonymousController;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.teltavik.gallerylib.ui.activities.GalleryIsolatedImageActivity;
import com.teltavik.gallerylib.ui.activities.GalleryPrimaryImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoScreenTest {
    /**
     * Gives each test a directory of its own for the PNG it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The third argument is the URL that both the share intent and the isolated view are expected
     * to carry.
     */
    private final PhotoDBItem photo = new PhotoDBItem("p05", "photo 5", "file:///photos/main_5.png", "file:///photos/thumb_5.png");

    @Before
    public void signedIn() throws ReflectiveOperationException {
        TestSupport.freshDatabase();
        // Signing in gives the uid that a like adds to the list and that unliking removes.
        new FirebaseAuthAnonymousController().signIn();
        photo.setComment("Sunset over the strand");
        // Likes are stored as a list of uids under the photo's key, here with one entry that is
        // not the signed-in user's.
        TestSupport.seed("likes", Map.of("p05", List.of("someone else")));
    }

    @Test
    public void photoScreenShowsSharesOpensAndLikes() {
        GalleryPrimaryImageActivity activity = open();
        assertEquals("Sunset over the strand", ((TextView) activity.findViewById(R.id.gallery_display_activity_text)).getText().toString());
        // With no language preference stored, the toolbar title and share label use the Irish
        // words; englishTitleAndShareWord covers the English ones.
        assertEquals("Gailearaí", ((Toolbar) activity.findViewById(R.id.gallery_prim_img_toolbar)).getTitle().toString());
        assertEquals("Scair", ((TextView) activity.findViewById(R.id.gallery_display_share_text)).getText().toString());

        // Sharing goes through a chooser that wraps an ACTION_SEND intent with the photo's main
        // URL as its text.
        activity.findViewById(R.id.gallery_display_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("file:///photos/main_5.png", send.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the image opens the isolated view with the same main URL in its "url" extra.
        activity.findViewById(R.id.gallery_display_activity_image).performClick();
        Intent isolated = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryIsolatedImageActivity.class.getName(), isolated.getComponent().getClassName());
        assertEquals("file:///photos/main_5.png", isolated.getStringExtra("url"));

        TextView likeText = activity.findViewById(R.id.gallery_display_like_text);
        ImageView likeButton = activity.findViewById(R.id.gallery_display_like_button);
        // One seeded like that is not the user's own gives the count "1" and the not-liked icon.
        assertEquals("1", likeText.getText().toString());
        assertEquals(R.drawable.gallery_not_liked, shadowOf(likeButton.getDrawable()).getCreatedFromResId());

        // The first tap adds the user's uid after the existing entry, so the list becomes
        // ["someone else", uid] and the count 2.
        likeButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("2", likeText.getText().toString());
        assertEquals(R.drawable.gallery_liked, shadowOf(likeButton.getDrawable()).getCreatedFromResId());
        assertEquals(List.of("someone else", FirebaseAuthAbstractController.getUid()), TestSupport.read("likes/p05").getValue());

        // A second tap takes the like away again and brings back the count of 1 and the not-liked
        // icon.
        likeButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("1", likeText.getText().toString());
        assertEquals(R.drawable.gallery_not_liked, shadowOf(likeButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void englishTitleAndShareWord() {
        // commit writes the preference synchronously, so it is in place before the activity reads
        // it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("English_Or_Irish", Context.MODE_PRIVATE)
                .edit().putString("language", "english").commit();
        GalleryPrimaryImageActivity activity = open();

        assertEquals("Gallery", ((Toolbar) activity.findViewById(R.id.gallery_prim_img_toolbar)).getTitle().toString());
        assertEquals("Share", ((TextView) activity.findViewById(R.id.gallery_display_share_text)).getText().toString());
    }

    @Test
    public void isolatedImageLoadsTheUrl() throws Exception {
        // A real PNG is written, so the image load has an actual file behind its URL.
        String url = Uri.fromFile(TestSupport.pngFile(folder.getRoot(), Color.GREEN)).toString();
        GalleryIsolatedImageActivity activity = Robolectric.buildActivity(GalleryIsolatedImageActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        ImageView image = activity.findViewById(R.id.isolated_display_image);

        // The wait ends only once the drawable is set and is no longer the placeholder, that is,
        // once the file has loaded.
        TestSupport.waitFor(() -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.gallery_placeholder);
    }

    private GalleryPrimaryImageActivity open() {
        Intent intent = new Intent().putExtra("parcel", photo);
        GalleryPrimaryImageActivity activity = Robolectric.buildActivity(GalleryPrimaryImageActivity.class, intent)
                .setup().get();
        // Idling lets the like data that was requested during setup update the count and icon
        // before any assertion.
        shadowOf(getMainLooper()).idle();
        return activity;
    }
}
