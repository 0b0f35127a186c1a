/*
 * Shows the tour as a pager of 17 TourItemFragment pages and, from the options menu, lays the map,
 * webcam or gallery screen over it in screen_container. show pops any screen already stacked
 * before it adds the new one, so the back stack holds at most one entry. The back-stack listener
 * hides the pager while that entry exists and shows it again once back empties the stack. The
 * language items store english or irish under the key language in the English_Or_Irish
 * preferences, then recreate the activity so its screens are built again.
 */
package com.teltavik.blaskets2017two;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltavik.blaskets2017two.Fragments.MapFragment;
import com.teltavik.blaskets2017two.Fragments.TourItemFragment;
import com.teltavik.blaskets2017two.Fragments.WebcamFragment;
import com.teltavik.gallerylib.ui.fragments.GalleryFragment;

/**
 * The launcher: the tour's 17 pages in a pager, and a menu that shows the map, the webcam or the
 * gallery in place of the tour (back returns to it) and stores the language.
 */
public class MainActivity extends AppCompatActivity implements TourItemFragment.OnFragmentInteractionListener,
        MapFragment.OnFragmentInteractionListener, WebcamFragment.OnFragmentInteractionListener {

    /**
     * Set in onCreate and later shown or hidden by the back-stack listener.
     */
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = findViewById(R.id.tour_pager);
        // BEHAVIOR_SET_USER_VISIBLE_HINT makes the pager mark only the page in view as visible to
        // the user, even though it also keeps the neighbouring pages alive.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return TourItemFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // One page per tour stop: the 17 stops of ImageArrays, from tour_intro at position
                // 0 to bright_dwellings at 16.
                return 17;
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of 0 means no overlay screen is stacked, as after back has popped the
                // map.
                boolean tourShown = getSupportFragmentManager().getBackStackEntryCount() == 0;
                pager.setVisibility(tourShown ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_map) {
            show(MapFragment.newInstance(null, null));
        } else if (id == R.id.menu_webcam) {
            show(WebcamFragment.newInstance(null, null));
        } else if (id == R.id.menu_gallery) {
            show(new GalleryFragment());
        } else if (id == R.id.menu_english || id == R.id.menu_irish) {
            // apply writes in the background; the stored value is english or irish, depending on
            // which of the two items was chosen.
            getSharedPreferences("English_Or_Irish", Context.MODE_PRIVATE).edit()
                    .putString("language", id == R.id.menu_english ? "english" : "irish").apply();
            recreate();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void show(Fragment fragment) {
        // Pops the overlay already shown, if any, so going from map to webcam leaves a single
        // entry and one back press returns to the tour; on an empty stack nothing is popped.
        getSupportFragmentManager().popBackStackImmediate();
        // addToBackStack lets back undo this replace, which fires the listener and shows the pager
        // again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.screen_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Interaction callbacks from the tour, map and webcam fragments are accepted and ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
