/*
 * Exercises the GridGallery view, both in GalleryActivity and inside MainActivity's gallery
 * fragment: paging through seeded photos, opening a photo, taps on items with no position,
 * building the grid from layout attributes, the load failure toast and the competition menu item.
 * Photos come from TestSupport.seedPhotos or settings from TestSupport.seed. The main looper is
 * idled after setup so that loaded data has reached the adapter before anything is checked. The
 * recycler helper finds the RecyclerView among the grid's direct children.
 */
package com.teltavik.gallerylib.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltavik.TestSupport;
import com.teltavik.blaskets2017two.MainActivity;
import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.teltavik.gallerylib.ui.activities.GalleryActivity;
import com.teltavik.gallerylib.ui.activities.GalleryInfoActivity;
import com.teltavik.gallerylib.ui.activities.GalleryPrimaryImageActivity;
import com.teltavik.gallerylib.ui.views.GridGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalleryGridTest {

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        TestSupport.freshDatabase();
    }

    @Test
    public void gridShowsPagesOfPhotosAndOpensOne() {
        // 25 photos is more than one page, so both the first page and the next one can be checked.
        TestSupport.seedPhotos(25, "true");
        GalleryActivity activity = Robolectric.setupActivity(GalleryActivity.class);
        shadowOf(getMainLooper()).idle();

        RecyclerView recycler = recycler(activity.findViewById(R.id.teltavik_gallery));
        // Only the first 20 photos load at first; the remaining 5 wait for a scroll.
        assertEquals(20, recycler.getAdapter().getItemCount());
        ImageView thumbnail = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gallery_item_image);
        // Before an image has loaded, a thumbnail shows the placeholder drawable.
        assertEquals(R.drawable.gallery_placeholder, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());

        // Tapping position 3 must open the primary image screen with the fourth seeded photo, key
        // "p03" and comment "comment 3", in the "parcel" extra.
        recycler.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryPrimaryImageActivity.class.getName(), opened.getComponent().getClassName());
        PhotoDBItem photo = opened.getParcelableExtra("parcel");
        assertEquals("p03", photo.getKey());
        assertEquals("comment 3", photo.getComment());

        // Scrolling to position 19, the last item of the first page, loads the next page; after
        // idling, the adapter holds all 25 photos.
        recycler.scrollToPosition(19);
        shadowOf(getMainLooper()).idle();
        assertEquals(25, recycler.getAdapter().getItemCount());
    }

    @Test
    public void aTapWithNoPositionOpensNothing() {
        TestSupport.seedPhotos(5, "true");
        // Picking the gallery menu item on the launcher shows the grid inside its fragment, and
        // the standalone gallery is checked alongside it.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcher).clickMenuItem(com.teltavik.blaskets2017two.R.id.menu_gallery);
        GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
        shadowOf(getMainLooper()).idle();

        for (Activity activity : new Activity[]{launcher, gallery}) {
            // The two screens give their grids different view ids, so the id is chosen by which
            // activity is being checked.
            GridGallery grid = activity.findViewById(activity == gallery ? R.id.teltavik_gallery : R.id.teltavik_gallery_inside_fragment);
            RecyclerView recycler = recycler(grid);
            View item = recycler.findViewHolderForAdapterPosition(3).itemView;
            // Until the grid is laid out again, a changed list leaves its items with no position.
            recycler.getAdapter().notifyDataSetChanged();
            // A tap on the stale item must open nothing in either screen.
            item.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void gridTakesLayoutReferencesAndWeights() {
        GalleryActivity activity = Robolectric.setupActivity(GalleryActivity.class);
        // Layouts are given as references and weights as numbers, the forms the grid has to read
        // from its attributes.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cardLayout, "@layout/gallery_card")
                .addAttribute(R.attr.recyclerLayout, "@layout/gallery_recycler")
                .addAttribute(R.attr.galleryWeightSum, "2")
                .addAttribute(R.attr.recyclerWeight, "1")
                .build();
        // Building the grid in code with these attributes covers the constructor path that skips
        // XML inflation.
        GridGallery grid = new GridGallery(activity, attributes);

        // Measuring at exactly 480 by 800 applies the weights, after which the recycler's height
        // must be WRAP_CONTENT.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, recycler(grid).getLayoutParams().height);
    }

    @Test
    public void noPhotosShowsTheFailureToast() {
        // With no photos seeded, loading fails and the failure toast is shown.
        Robolectric.setupActivity(GalleryActivity.class);
        shadowOf(getMainLooper()).idle();

        assertEquals("The photos could not be loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void competitionOpensOnlyWhileOpen() {
        // Uploads are marked closed before either activity starts.
        TestSupport.seed("settings", Map.of("open", false));
        GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcher).clickMenuItem(com.teltavik.blaskets2017two.R.id.menu_gallery);
        shadowOf(getMainLooper()).idle();

        // Both the standalone gallery and the launcher's gallery must refuse with the same toast
        // while uploads are closed.
        for (Activity activity : new Activity[]{gallery, launcher}) {
            shadowOf(activity).clickMenuItem(R.id.gallery_comp_open);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Uploads are closed at the moment.", ShadowToast.getTextOfLatestToast());
        }

        // The flag changes while both activities are running, so the next click sees it only if it
        // is read at click time or kept in step with the database.
        TestSupport.seed("settings", Map.of("open", true));
        for (Activity activity : new Activity[]{gallery, launcher}) {
            shadowOf(activity).clickMenuItem(R.id.gallery_comp_open);
            assertEquals(GalleryInfoActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Finds the grid's RecyclerView; failing with an AssertionError gives a clear test failure
     * when the grid holds none.
     */
    private static RecyclerView recycler(GridGallery gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            if (gallery.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) gallery.getChildAt(i);
            }
        }
        throw new AssertionError("no RecyclerView in the grid");
    }
}
