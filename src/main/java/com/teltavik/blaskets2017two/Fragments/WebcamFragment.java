/*
 * Shows a webcam still and a weather summary, refreshed by a Timer that onCreateView starts at
 * once and repeats every IMAGE_REFRESH_RATE milliseconds. Each tick starts two AsyncTasks: one
 * downloads a web page, cuts a .jpg address out of it and loads that image with Picasso, and the
 * other downloads JSON that WeatherForecast parses for the summary, temperature and icon. Both go
 * through downloadHTML, which returns "error" on any failure, and both addresses can be replaced
 * by system properties. Only the first page download clears isDownloadFinished and shows a
 * progress dialog, so ticks are skipped only while that first download is pending.
 */
package com.teltavik.blaskets2017two.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltavik.blaskets2017two.R;
import com.teltavik.blaskets2017two.entities.WeatherForecast;
import com.teltavik.blaskets2017two.util.CommonUtils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebcamFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Milliseconds between Timer ticks, so 3000 means a refresh every 3 seconds.
     */
    private static int IMAGE_REFRESH_RATE = 3000;
    private Timer tScheduler;
    /**
     * Stays true until the first page download completes while the fragment is still attached; it
     * controls the progress dialog and the download flag.
     */
    private boolean initialLoad = true;
    private boolean isDownloadFinished = true;
    private ImageView webCamImage;
    private ImageView weatherIcon;
    private TextView summary;
    private TextView temperature;
    private ProgressDialog progressDialog;
    private final String WEBVIEW_CSS = "<style type=\"text/css\">img {width:100%; height:auto;}body{background:#ffffff; margin:0px; color:#676e8a; font-size: 30px}p.dateText{width:100%; text-align:center; }</style>";
    /**
     * The Celsius degree sign, appended after the rounded temperature.
     */
    private final String DEGREE_UNICODE = "\u2103";

    public WebcamFragment() {
    }

    public static WebcamFragment newInstance(String param1, String param2) {
        WebcamFragment fragment = new WebcamFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webcam, container, false);

        webCamImage = view.findViewById(R.id.webcam_imageview);
        summary = view.findViewById(R.id.forecast_summary);
        temperature = view.findViewById(R.id.forecast_temperature);
        weatherIcon = view.findViewById(R.id.weather_icon_image_view);

        tScheduler = new Timer();
        // The first tick runs immediately (delay 0) on the Timer's own thread, not the main
        // thread.
        tScheduler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stays false only while the first page download is pending, so a slow first load
                // does not start overlapping requests.
                if (isDownloadFinished) {
                    new DownloadWebcamPageHTML().execute();
                    new DownloadWeatherForecastJSON().execute();
                    Log.i("INFO", "Webcame image refreshed");
                }
            }
        }, 0, IMAGE_REFRESH_RATE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView starts a new Timer, so this view's one stops here.
        tScheduler.cancel();
    }

    /**
     * Returns the response body as a string, or "error" after any exception; the client is shut
     * down in finally, so every call opens a new one. Callers compare against "error", so a body
     * that is exactly "error" also counts as a failure.
     */
    private String downloadHTML(String searchURL) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(new HttpGet(searchURL));
            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity);
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * "##.#" keeps at most one decimal, and the string is parsed back. For example 7.04 → "7" →
     * 7.0, shown as "7.0℃". The format always uses a decimal point, so that the parse works in
     * every locale.
     */
    private double roundTempDegrees(double value) {
        DecimalFormat oneDecimal = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.valueOf(oneDecimal.format(value));
    }

    private void displayWeatherForecast(WeatherForecast weatherForecast) {
        // Once the fragment is detached there is no context for loading the icon, so the forecast
        // is dropped.
        if (getContext() == null) {
            return;
        }
        summary.setText(weatherForecast.getSummary());
        temperature.setText(roundTempDegrees(weatherForecast.getTemperature()) + DEGREE_UNICODE);
        weatherIcon.setImageDrawable(CommonUtils.loadWeatherImageFromDrawables(getActivity(), weatherForecast.getIcon()));
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Cancelling stops future ticks, but tasks already running can still finish, which is why
        // the onPostExecute methods check getContext.
        tScheduler.purge();
        tScheduler.cancel();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private class DownloadWeatherForecastJSON extends AsyncTask<Void, Void, WeatherForecast> {

        @Override
        protected WeatherForecast doInBackground(Void... params) {
            // The "forecast.url" property, if set, replaces the default address; a failed download
            // returns null, and onPostExecute then leaves the previous forecast on screen.
            String jsonData = downloadHTML(System.getProperty("forecast.url",
                    "http://forecast.example/weather/forecast.json"));
            if (jsonData.equals("error")) {
                return null;
            }
            return new WeatherForecast().parserJson(jsonData);
        }

        @Override
        protected void onPostExecute(WeatherForecast weatherForecast) {
            if (weatherForecast != null) {
                displayWeatherForecast(weatherForecast);
            }
            super.onPostExecute(weatherForecast);
        }
    }

    private class DownloadWebcamPageHTML extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first download clears isDownloadFinished and shows the dialog; later
            // downloads leave the flag true.
            if (initialLoad) {
                isDownloadFinished = false;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(getContext(), "Please wait...", "Fetching the webcam", true, true);
                    }
                });
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return downloadHTML(System.getProperty("webcam.page.url",
                    "https://www.tg4.ie/en/programmes/weather/weather-cameras/"));
        }

        @Override
        protected void onPostExecute(String html) {
            super.onPostExecute(html);

            // When detached, the method returns before the flag or the dialog is touched; onDetach
            // has already dismissed the dialog.
            if (getContext() == null) {
                return;
            }

            isDownloadFinished = true;
            if (initialLoad) {
                initialLoad = false;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                });
            }
            String imageUri = "";
            try {
                // Takes the 80 characters from 50 before the marker to 30 after it, skips past
                // src=" (5 characters), and cuts just after .jpg; for example, a window containing
                // src="a/WCamDingle.jpg" gives a/WCamDingle.jpg. A marker fewer than 50 characters
                // from the start, or 30 from the end, makes substring throw, and the address stays
                // empty.
                if (html.contains("WCamDingle")) {
                    String targetString = "WCamDingle";
                    int indexofTarget = html.indexOf(targetString);
                    html = html.substring(indexofTarget - 50, indexofTarget + 30);
                    html = html.substring(html.indexOf("src=") + 5);
                    imageUri = html.substring(0, html.indexOf(".jpg") + 4);
                }
            } catch (Exception e) {
                imageUri = "";
            }


            // With no address the previous image stays, so a failed refresh does not blank the
            // view.
            if (!imageUri.isEmpty() && !imageUri.equals("")) {
                // noFade and noPlaceholder keep the old frame visible until the new one is set, so
                // the image does not flash on each refresh.
                Picasso.with(getContext())
                        .load(imageUri)
                        .noFade()
                        .noPlaceholder()
                        .into(webCamImage);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
