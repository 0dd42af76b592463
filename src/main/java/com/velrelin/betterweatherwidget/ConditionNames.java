/*
 * Maps weather condition phrases to shorter lowercase display text and shortens one country name,
 * using static methods with no shared state. normalizeCondition lowercases its input first, so
 * matching ignores case. It then checks an if/else chain of exact phrases and replaces a match
 * with a compact form. Any phrase not in the chain is returned lowercased but otherwise unchanged.
 */
package com.velrelin.betterweatherwidget;

public class ConditionNames {

    /**
     * The input must be non-null, because toLowerCase would throw on null. For example, "Overcast
     * Clouds" becomes "overcast clouds", which then matches and returns "overcast".
     */
    public static String normalizeCondition(String condition){
        String out = condition.toLowerCase();

        // Each test compares the whole string, so a phrase with extra words or spacing falls
        // through unchanged. Every listed phrase is distinct, so the order of the branches does
        // not change the result.
        if(out.equals("light intensity drizzle")){
            out = "light drizzle";
        } else if(out.equals("heavy intensity drizzle")){
            out = "heavy drizzle";
        } else if(out.equals("light intensity drizzle rain")){
            out = "light drizzle rain";
        } else if(out.equals("heavy intensity drizzle rain")){
            out = "heavy drizzle rain";
        } else if(out.equals("light intensity shower rain")){
            out = "light shower rain";
        } else if(out.equals("heavy intensity shower rain")){
            out = "heavy shower rain";
        } else if(out.equals("overcast clouds")){
            out = "overcast";
        } else if(out.equals("high wind, near gale")){
            out = "high wind";
        } else if(out.equals("heavy intensity rain")){
            out = "heavy rain";
        } else if(out.equals("thunderstorm with light rain")){
            out = "thunderstorm, light rain";
        } else if(out.equals("thunderstorm with heavy rain")){
            out = "thunderstorm, heavy rain";
        } else if(out.equals("thunderstorm with light drizzle")){
            out = "thunderstorm, light drizzle";
        } else if(out.equals("thunderstorm with heavy drizzle")){
            out = "thunderstorm, heavy drizzle";
        } else if(out.equals("sky is clear")){
            out = "clear sky";
        } else if(out.equals("tornado")){
            out = "tornado warning";
        } else if(out.equals("low drifting snow")){
            out = "drifting snow";
        } else if(out.equals("light low drifting snow")){
            out = "light drifting snow";
        } else if(out.equals("heavy low drifting snow")){
            out = "heavy drifting snow";
        } else if(out.equals("low drifting sand")){
            out = "drifting sand";
        } else if(out.equals("light low drifting sand")){
            out = "light drifting sand";
        } else if(out.equals("heavy low drifting sand")){
            out = "heavy drifting sand";
        } else if(out.equals("small hail showers")){
            out = "hail showers";
        } else if(out.equals("light small hail showers")){
            out = "light hail showers";
        } else if(out.equals("heavy small hail showers")){
            out = "heavy hail showers";
        } else if(out.equals("heavy thunderstorms and ice pellets")){
            out = "heavy thunderstorms, hail";
        } else if(out.equals("light thunderstorms and ice pellets")){
            out = "light thunderstorms, hail";
        } else if(out.equals("heavy thunderstorms with small hail")){
            out = "heavy thunderstorms, hail";
        } else if(out.equals("light thunderstorms with small hail")){
            out = "light thunderstorms, hail";
        } else if(out.equals("funnel cloud")){
            out = "tornado warning";
        } else if(out.equals("patches of fog")){
            out = "some fog";
        }
        return out;
    }

    /**
     * The match is exact and case-sensitive, and any other country string is returned as given. A
     * null country throws when equals is called on it.
     */
    public static String normalizeCountry(String country){
        if(country.equals("The Netherlands")){
            country = "Netherlands";
        }

        return country;
    }
}
