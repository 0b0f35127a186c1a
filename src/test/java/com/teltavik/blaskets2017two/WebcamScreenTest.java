/*
 * Robolectric tests of the webcam screen against a local HttpServer that serves a page, a picture
 * and a forecast from a temporary folder. The system properties webcam.page.url and forecast.url
 * point at that server. Each request is counted, so the test can show that fetching stops once the
 * screen is left and that failed fetches keep the last picture and forecast shown.
 */
package com.teltavik.blaskets2017two;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teltavik.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import webserver.FolderWebServer;

@RunWith(RobolectricTestRunner.class)
public class WebcamScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server's handler threads update this counter, which the test thread reads.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void serveWebcamAndForecast() throws IOException {
        // Port 0 lets the system pick a free port, and the real one is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        FolderWebServer files = new FolderWebServer(folder.getRoot().toPath());
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            files.handle(exchange);
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The page's img element with id WCamDingle links to cam.jpg on the same server.
        Files.writeString(folder.newFile("page.html").toPath(), "<html><body><h1>Weather cameras</h1><img src=\""
                + address + "cam.jpg\" id=\"WCamDingle\"><p>Refreshed every few minutes.</p></body></html>");
        // The forecast JSON has the fields that WeatherForecast.parserJson reads: summary,
        // temperature and icon.
        Files.writeString(folder.newFile("forecast.json").toPath(), "{\"summary\":\"Light rain\",\"temperature\":7.26,\"icon\":\"rain\"}");
        // cam.jpg is a 40 by 30 PNG in a single colour, so the webcam image is expected to be 40
        // px wide.
        Files.copy(TestSupport.pngFile(folder.getRoot(), 0xFF336699).toPath(), new File(folder.getRoot(), "cam.jpg").toPath());
        System.setProperty("webcam.page.url", address + "page.html");
        System.setProperty("forecast.url", address + "forecast.json");
    }

    @After
    public void stop() {
        // Leaves the webcam screen before the server stops, so no refresh keeps running into the
        // next test.
        activity.onBackPressed();
        server.stop(0);
        System.clearProperty("webcam.page.url");
        System.clearProperty("forecast.url");
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void showsWebcamAndForecastUntilLeft() throws Exception {
        ImageView webcam = openWebcam();
        assertEquals(40, ((BitmapDrawable) webcam.getDrawable()).getBitmap().getWidth());
        assertEquals("7.3\u2103", ((TextView) activity.findViewById(R.id.forecast_temperature)).getText().toString());
        ImageView icon = activity.findViewById(R.id.weather_icon_image_view);
        // The icon rain maps to the drawable rain through
        // CommonUtils.loadWeatherImageFromDrawables.
        assertEquals(R.drawable.rain, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.onBackPressed();
        int fetched = fetches.get();
        // A 3.5 s wait is longer than the 3 s between fetches, so any refresh still running would
        // raise the count.
        Thread.sleep(3500);
        assertEquals(fetched, fetches.get());
    }

    @Test
    public void failedFetchesLeaveTheLastResult() throws Exception {
        ImageView webcam = openWebcam();
        Drawable image = webcam.getDrawable();
        // With the server gone, every later fetch fails.
        server.stop(0);

        // The next fetch, within 3 s, fails: the page then holds no image address.
        for (int round = 0; round < 50; round++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The very same Drawable object must still be shown, not just an equal picture.
        assertSame(image, webcam.getDrawable());
        assertEquals("Light rain", ((TextView) activity.findViewById(R.id.forecast_summary)).getText().toString());
    }

    private ImageView openWebcam() throws InterruptedException {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_webcam);
        shadowOf(getMainLooper()).idle();
        ImageView webcam = activity.findViewById(R.id.webcam_imageview);
        TextView summary = activity.findViewById(R.id.forecast_summary);
        // The picture and the forecast arrive on other threads, so the test waits until both are
        // on screen.
        TestSupport.waitFor(() -> webcam.getDrawable() != null && "Light rain".equals(summary.getText().toString()));
        return webcam;
    }
}
