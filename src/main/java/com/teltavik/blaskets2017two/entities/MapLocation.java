/*
 * Holds one map pin's English and Irish names and its latitude and longitude, all set once in the
 * constructor and only read through the getters, as MapLocationAllPins builds them from the fields
 * of each map_pins entry.
 */
package com.teltavik.blaskets2017two.entities;

/**
 * A map pin: its English and Irish names and where it stands.
 */
public class MapLocation {
    private String name;
    private String nameIrish;
    private double latitude;
    private double longitude;

    public MapLocation(String name, String nameIrish, double latitude, double longitude) {
        this.name = name;
        this.nameIrish = nameIrish;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getNameIrish() {
        return nameIrish;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
