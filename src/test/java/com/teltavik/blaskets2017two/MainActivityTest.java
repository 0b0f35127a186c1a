/*
 * Robolectric tests of the tour screen. The first checks that a fresh start shows the Irish
 * introduction, that choosing English and recreating shows the English one, and that page 12 holds
 * Peig's House with its first slide. The second checks that the slide flipper advances on its own
 * and moves on a swipe.
 */
package com.teltavik.blaskets2017two;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tourStartsInIrishAndSwitchesToEnglish() throws IOException {
        // setup takes the activity through create, start and resume, so the pager has built its
        // first page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertPage(controller.get(), "Réamhrá", "TourIntro_ie.html");

        // clickMenuItem runs onOptionsItemSelected, which stores english in the preferences.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_english);
        // Rebuilding through the controller makes controller.get() return the new activity, which
        // has read the stored language.
        controller.recreate();
        // Runs the pending fragment work so the new pages exist before they are checked.
        shadowOf(getMainLooper()).idle();
        assertPage(controller.get(), "Introduction", "TourIntro_en.html");

        ((ViewPager) controller.get().findViewById(R.id.tour_pager)).setCurrentItem(12, false);
        shadowOf(getMainLooper()).idle();
        assertPage(controller.get(), "Peig's House", "peigs_house_en.html");
        // The first slide of a stop is its name plus _1, so peigs_house_1 is expected.
        assertEquals(getDrawableId(controller.get(), "peigs_house_1"),
                shadowOf(flipper(controller.get()).getCurrentView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void slidesFlipByThemselvesAndOnASwipe() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // What a device's window manager tells the views; Robolectric leaves the app's window hidden.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        ViewFlipper flipper = flipper(activity);
        // The flipper starts flipping without any touch once the window is visible.
        assertTrue(flipper.isFlipping());
        // Moving the clock on by one interval plus 100 ms lets exactly one flip happen, from child
        // 0 to child 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(flipper.getFlipInterval() + 100));
        assertEquals(1, flipper.getDisplayedChild());

        // A move from x 300 to x 40 brings the flipper back from child 1 to child 0, and the touch
        // stops the automatic flipping.
        fling(flipper, 300, 40);
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(flipper.isFlipping());
        // The move in the other direction steps forward again, from 0 to 1.
        fling(flipper, 40, 300);
        assertEquals(1, flipper.getDisplayedChild());
    }

    /**
     * The expected body text is the asset file read as UTF-8, with its newlines removed, then
     * rendered by Html.fromHtml in legacy mode, so the page must show that same rendering.
     */
    private static void assertPage(MainActivity activity, String title, String file) throws IOException {
        View page = currentPage(activity);
        assertEquals(title, ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        try (InputStream html = activity.getAssets().open("Html/" + file)) {
            String text = new String(html.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
            assertEquals(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString(),
                    ((TextView) page.findViewById(R.id.webview_content)).getText().toString());
        }
    }

    private static ViewFlipper flipper(MainActivity activity) {
        return currentPage(activity).findViewById(R.id.content_image_slidy);
    }

    /**
     * The page in view, the one the pager told so: it also keeps its neighbours.
     */
    private static View currentPage(MainActivity activity) {
        // Only the current page has its user-visible hint set, because the adapter is built with
        // BEHAVIOR_SET_USER_VISIBLE_HINT.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        throw new AssertionError("no page in view");
    }

    private static int getDrawableId(MainActivity activity, String name) {
        // Returns 0 when no drawable has that name, and the comparison then fails.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    /**
     * Sends down, move and up events at y 50, 10 ms apart, passing through the midpoint in x, so
     * the gesture moves 260 px in 20 ms.
     */
    private static void fling(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, 50, 0));
    }
}
