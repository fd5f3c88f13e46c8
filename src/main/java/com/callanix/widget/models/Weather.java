/*
 * Plain data holder that JSONWeatherParser fills from one current-weather answer, grouped as
 * location, condition, temperature, clouds and wind.
 */
package com.callanix.widget.models;

/**
 * One current-weather answer. location stays null when the answer names no city.
 */
public class Weather {
    public Location location;
    /**
     * These four groups exist from the start, so the parser fills them without null checks; an
     * answer without a city leaves their values at zero and null.
     */
    public CurrentCondition currentCondition = new CurrentCondition();
    public Temperature temperature = new Temperature();
    public Clouds clouds = new Clouds();
    public Wind wind = new Wind();

    public static class Location {
        private String city, country;
        /**
         * Set by the parser from sys.sunrise and sys.sunset.
         */
        private long sunrise, sunset;

        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
        public String getCountry() { return country; }
        public void setCountry(String country) { this.country = country; }
        /** Seconds since the epoch. */
        public long getSunrise() { return sunrise; }
        public void setSunrise(long sunrise) { this.sunrise = sunrise; }
        /** Seconds since the epoch. */
        public long getSunset() { return sunset; }
        public void setSunset(long sunset) { this.sunset = sunset; }
    }

    public static class CurrentCondition {
        /**
         * icon holds the answer's icon code and descr its description text, such as "snow".
         */
        private String icon, descr;
        /**
         * Whole numbers read from the answer's main block.
         */
        private int pressure, humidity;

        public String getIcon() { return icon; }
        public void setIcon(String icon) { this.icon = icon; }
        public String getDescr() { return descr; }
        public void setDescr(String descr) { this.descr = descr; }
        public int getPressure() { return pressure; }
        public void setPressure(int pressure) { this.pressure = pressure; }
        public int getHumidity() { return humidity; }
        public void setHumidity(int humidity) { this.humidity = humidity; }
    }

    public static class Temperature {
        private float temp;

        /** In Kelvin. */
        public float getTemp() { return temp; }
        public void setTemp(float temp) { this.temp = temp; }
    }

    public static class Clouds {
        /**
         * Cloud cover read from the answer's clouds.all, a percentage such as 90.
         */
        private int perc;

        public int getPerc() { return perc; }
        public void setPerc(int perc) { this.perc = perc; }
    }

    public static class Wind {
        /**
         * Read from wind.speed; the table shows it with an "mps" suffix.
         */
        private float speed;

        public float getSpeed() { return speed; }
        public void setSpeed(float speed) { this.speed = speed; }
    }
}
