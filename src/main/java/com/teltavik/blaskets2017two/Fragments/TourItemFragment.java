/*
 * Shows one tour stop chosen by the position given to newInstance: a slideshow of drawables listed
 * in ImageArrays, a title, and an HTML text read from assets, in English or Irish according to the
 * stored language. The same position indexes the image list, the titles array and the asset paths
 * array, so entry i in each must describe the same stop. The slideshow flips on its own only while
 * the page is visible to the user, as reported through setUserVisibleHint and checked again in
 * onCreateView. A fling on the slideshow stops the automatic flipping and steps one image forward
 * or back.
 */
package com.teltavik.blaskets2017two.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.teltavik.blaskets2017two.R;
import com.teltavik.blaskets2017two.entities.ImageArrays;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TourItemFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;
    private ViewFlipper viewFlipper;
    private GestureDetector mGestureDetector;
    private TextView contentText;
    private TextView titleText;


    /**
     * One array of drawable names per tour stop, indexed by position.
     */
    private ArrayList<String[]> imageArrayListOfArrays;
    /**
     * Comes from the arguments; it stays 0 when there are no arguments, which shows the
     * introduction.
     */
    private int position;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (viewFlipper != null) {
                viewFlipper.startFlipping();
            }
        } else {
            if (viewFlipper != null) {
                viewFlipper.stopFlipping();
            }
        }
    }

    public TourItemFragment() {

    }

    public static TourItemFragment newInstance(int position) {
        TourItemFragment fragment = new TourItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_PARAM1);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tour_item, container, false);
        CustomGestureDetector customGestureDetector = new CustomGestureDetector();

        mGestureDetector = new GestureDetector(getActivity(), customGestureDetector);

        viewFlipper = view.findViewById(R.id.content_image_slidy);
        contentText = view.findViewById(R.id.webview_content);
        titleText = view.findViewById(R.id.title_text);
        ImageArrays imageArrays = new ImageArrays();
        imageArrayListOfArrays = imageArrays.getImages();

        // Each name is looked up as a drawable in this package; a name with no drawable gives id
        // 0, and setBackgroundResource(0) leaves that slide without a background.
        for (int i = 0; i < imageArrayListOfArrays.get(position).length; i++) {

            int imageResource = getActivity().getResources().getIdentifier(
                    imageArrayListOfArrays.get(position)[i], "drawable",
                    getActivity().getPackageName());


            ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundResource(imageResource);
            viewFlipper.addView(imageView);
        }


        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("English_Or_Irish", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language", "");
        String[] titles;
        String[] paths;
        // Only the exact value "english" selects English; anything else, including the empty
        // default, selects Irish.
        if (language.matches("english")) {

         // Every titles and paths array has 17 entries, in the same order, so position must be
         // between 0 and 16.
         titles = new String[]{"Introduction", "The Island Harbour", "The Protestant School",
                        "Muiris O Suilleabhain's House", "The O Suilleabhain's House's",
                 "Rinn an Chaisleain", "Tomas House", "The Post Offices", "National School", "The well", "An Dail"
                 , "The Kings House", "Peig's House", "The Stand", "The Tower",
                 "An Dun","The Bright Dwellings"};

            paths = new String[]{"TourIntro_en.html","pier_en.html", "protestant_school_en.html", "muiris_house_en.html",
                     "o_suilleabhains_house_en.html", "rinn_na_chaisleain_en.html", "tomas_house_en.html",
                     "post_office_en.html", "national_school_en.html", "village_well_en.html", "an_dail_en.html",
                     "the_kings_house_en.html", "peigs_house_en.html", "the_strand_en.html", "the_tower_en.html",
                     "the_fort_en.html", "bright_dwellings_en.html"};
        } else {
            titles = new String[]{"Réamhrá", "Caladh an Oileáin", "An Scoil Phrotastúnach",
                "Tigh Mhuiris Uí Shúilleabháin", "Tigh Uí Shúilleabháin", "Rinn an Chaisleáin"
                , "Tigh Thomáis", "Oifig an Phoist", "An Scoil Náisiúnta", "Tobar an Phoncáin",
                "An Dáil", "Tigh an Rí", "Tigh Pheig Sayers", "An Tráigh Bháin", "An Túr", "An Dún",
                "Na Clocháin Gheala"};

                    paths = new String[]{"TourIntro_ie.html","pier_ie.html", "protestant_school_ie.html", "muiris_house_ie.html",
                    "o_suilleabhains_house_ie.html", "rinn_na_chaisleain_ie.html", "tomas_house_ie.html",
                    "post_office_ie.html", "national_school_ie.html", "village_well_ie.html", "an_dail_ie.html",
                    "the_kings_house_ie.html", "peigs_house_ie.html", "the_strand_ie.html", "the_tower_ie.html",
                    "the_fort_ie.html", "bright_dwellings_ie.html"};
        }


        titleText.setText(titles[position]);
        // Returning true consumes every touch, so the gesture detector receives the whole sequence
        // from the down event onward, which it needs to recognise a fling.
        viewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });


        StringBuilder buf = new StringBuilder();

        try {
            // The text file is read from the assets folder "Html"; if it cannot be opened or read,
            // the text stays empty while the title and slides are still shown.
            InputStream stream = getActivity().getAssets().open("Html/"+paths[position]);
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            String str;

            // readLine strips line endings, so each line gets its break back. Html.fromHtml reads
            // it as a space between the words on either side.
            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
            stream.close();
            String myHtmlString = buf.toString();

            // API level 24 and later need the mode argument; older versions only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentText.setText(Html.fromHtml(myHtmlString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                contentText.setText(Html.fromHtml(myHtmlString));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        viewFlipper.setVerticalScrollBarEnabled(true);
        // The pager gives the first page shown its hint before this view exists.
        if (getUserVisibleHint()) {
            viewFlipper.startFlipping();
        }

        return view;
    }

    /**
     * Passes the Uri to the host only while it is attached; after onDetach the listener is null
     * and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so the mistake appears
        // as soon as the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * e1 is where the fling began and e2 where it ended, so a swipe to the left (start x larger)
     * shows the next image and a swipe to the right shows the previous one; with equal x nothing
     * changes.
     */
    class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Automatic flipping stays off after the first fling until the page becomes visible
            // again through setUserVisibleHint.
            viewFlipper.stopFlipping();

            if (e1.getX() > e2.getX()) {
                viewFlipper.showNext();
            }
            if (e1.getX() < e2.getX()) {
                viewFlipper.showPrevious();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
