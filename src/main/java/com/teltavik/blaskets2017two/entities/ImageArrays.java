package com.teltavik.blaskets2017two.entities;

import java.util.ArrayList;

/**
 * The slide images of each tour stop, as drawable names, in the order of TourItemFragment's
 * title and path arrays.
 */
public class ImageArrays {

    public ArrayList<String[]> getImages() {
        String[] stops = {"tour_intro", "pier", "protestant_school", "muiris_house",
                "o_suilleabhains_house", "rinn_na_chaisleain", "tomas_house", "post_office",
                "national_school", "village_well", "an_dail", "the_kings_house", "peigs_house",
                "the_strand", "the_tower", "the_fort", "bright_dwellings"};
        ArrayList<String[]> images = new ArrayList<>();
        for (String stop : stops) {
            images.add(new String[]{stop + "_1", stop + "_2"});
        }
        return images;
    }
}
