/*
 * Maps an OpenWeatherMap-style JSON answer onto a Weather by reading sys, the first entry of
 * weather, main, clouds and wind.
 */
package com.callanix.widget.parsers;

import com.callanix.widget.models.Weather;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

    /**
     * Reads a current-weather answer. An answer without a city, such as {"cod":"404"}, gives a
     * Weather whose location is null.
     */
    public static Weather getWeather(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        Weather weather = new Weather();
        // The "name" key alone decides whether a city was found; once it is present, every key
        // read below is required and a missing one throws JSONException.
        if (!json.has("name")) {
            return weather;
        }
        JSONObject sys = json.getJSONObject("sys");
        weather.location = new Weather.Location();
        weather.location.setCity(json.getString("name"));
        weather.location.setCountry(sys.getString("country"));
        weather.location.setSunrise(sys.getLong("sunrise"));
        weather.location.setSunset(sys.getLong("sunset"));

        // Only the first condition is kept, even when the array lists several.
        JSONObject condition = json.getJSONArray("weather").getJSONObject(0);
        weather.currentCondition.setDescr(condition.getString("description"));
        weather.currentCondition.setIcon(condition.getString("icon"));

        JSONObject main = json.getJSONObject("main");
        // Stored in Kelvin: 268.7 stays 268.7 here and is converted only for display.
        weather.temperature.setTemp((float) main.getDouble("temp"));
        weather.currentCondition.setPressure(main.getInt("pressure"));
        weather.currentCondition.setHumidity(main.getInt("humidity"));

        weather.clouds.setPerc(json.getJSONObject("clouds").getInt("all"));
        weather.wind.setSpeed((float) json.getJSONObject("wind").getDouble("speed"));
        return weather;
    }
}
