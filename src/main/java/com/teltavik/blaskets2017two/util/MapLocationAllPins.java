package com.teltavik.blaskets2017two.util;

import android.content.Context;

import com.teltavik.blaskets2017two.R;
import com.teltavik.blaskets2017two.entities.MapLocation;

import java.util.ArrayList;

/**
 * The map's pins, one per tour stop, read from the string array map_pins, whose entries are
 * "English name;Irish name;latitude;longitude".
 */
public class MapLocationAllPins {
    private Context context;

    public MapLocationAllPins(Context context) {
        this.context = context;
    }

    public ArrayList<MapLocation> returnAll() {
        ArrayList<MapLocation> mapLocations = new ArrayList<>();
        for (String pin : context.getResources().getStringArray(R.array.map_pins)) {
            String[] fields = pin.split(";");
            mapLocations.add(new MapLocation(fields[0], fields[1],
                    Double.parseDouble(fields[2]), Double.parseDouble(fields[3])));
        }
        return mapLocations;
    }
}
