package com.callanix.widget.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WeatherHttpClient {
    /** The current-weather endpoint; the system property weather.url points it elsewhere. */
    private static final String BASE_URL = "https://api.openweathermap.org/data/2.5/weather?q=";

    /**
     * Returns the body of the answer, also for an error status (an unknown city answers 404 with
     * a JSON body). Throws when the connection fails.
     */
    public String getWeatherData(String location) throws IOException {
        URL url = new URL(System.getProperty("weather.url", BASE_URL) + URLEncoder.encode(location, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
