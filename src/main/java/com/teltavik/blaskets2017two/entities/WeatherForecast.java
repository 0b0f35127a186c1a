package com.teltavik.blaskets2017two.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current forecast: a summary, the temperature in degrees Celsius and an icon name such as
 * "partly-cloudy-day".
 */
public class WeatherForecast {
    private String summary;
    private double temperature;
    private String icon;

    /**
     * Reads {"summary": "...", "temperature": 7.04, "icon": "rain"}; null when the text is not
     * such an object.
     */
    public WeatherForecast parserJson(String json) {
        try {
            JSONObject forecast = new JSONObject(json);
            WeatherForecast weatherForecast = new WeatherForecast();
            weatherForecast.summary = forecast.getString("summary");
            weatherForecast.temperature = forecast.getDouble("temperature");
            weatherForecast.icon = forecast.getString("icon");
            return weatherForecast;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSummary() {
        return summary;
    }

    public double getTemperature() {
        return temperature;
    }

    public String getIcon() {
        return icon;
    }
}
