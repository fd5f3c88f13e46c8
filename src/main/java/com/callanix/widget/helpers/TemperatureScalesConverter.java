/*
 * Converts Kelvin to Celsius or Fahrenheit; 280 K gives 6.85 °C and 44.33 °F.
 */
package com.callanix.widget.helpers;

public class TemperatureScalesConverter {

    public static float kelvinToCelsius(float kelvin) {
        return kelvin - 273.15f;
    }

    public static float kelvinToFahrenheit(float kelvin) {
        return kelvin * 9 / 5 - 459.67f;
    }
}
