/*
 * Turns weather condition descriptions into shorter lowercase display text. The input is
 * lowercased and then compared against a fixed table of verbose phrases. A match returns its
 * shorter form; anything else comes back only lowercased.
 */
package com.velrelin.betterweatherwidget;

/**
 * Holds only static helpers and no state.
 */
public class StringTools 
{
	//Lowercases the conditions and shortens the verbose ones
	public static String makeConditionsMoreHumanReadable(String conditionsLower)
	{
		// The input may be in any case despite the parameter name. A null input throws here.
		conditionsLower = conditionsLower.toLowerCase();
		// Matches must cover the whole string, so "Light Intensity Drizzle" becomes "light
		// drizzle", while "light intensity drizzle, mist" only gets lowercased. Some inputs share
		// an output: "tornado" and "funnel cloud" both give "tornado warning", and the ice-pellet
		// and small-hail thunderstorm phrases both give "... thunderstorms, hail".
		if(conditionsLower.equals("light intensity drizzle")) return "light drizzle";
		else if(conditionsLower.equals("heavy intensity drizzle")) return "heavy drizzle";
		
		else if(conditionsLower.equals("light intensity drizzle rain")) return "light drizzle rain";
		else if(conditionsLower.equals("heavy intensity drizzle rain")) return "heavy drizzle rain";
		else if(conditionsLower.equals("light intensity shower rain")) return "light shower rain";
		else if(conditionsLower.equals("heavy intensity shower rain")) return "heavy shower rain";
		
		else if(conditionsLower.equals("overcast clouds")) return "overcast";
		
		else if(conditionsLower.equals("high wind, near gale")) return "high wind";
		else if(conditionsLower.equals("heavy intensity rain")) return "heavy rain";
		else if(conditionsLower.equals("thunderstorm with light rain")) return "thunderstorm, light rain";
		else if(conditionsLower.equals("thunderstorm with heavy rain")) return "thunderstorm, heavy rain";
				
		else if(conditionsLower.equals("thunderstorm with light drizzle")) return "thunderstorm, light drizzle";
		else if(conditionsLower.equals("thunderstorm with heavy drizzle")) return "thunderstorm, heavy drizzle";
				
		else if(conditionsLower.equals("sky is clear")) return "clear sky";
		else if(conditionsLower.equals("tornado")) return "tornado warning";
				
		else if(conditionsLower.equals("low drifting snow")) return "drifting snow";
		else if(conditionsLower.equals("light low drifting snow")) return "light drifting snow";
		else if(conditionsLower.equals("heavy low drifting snow")) return "heavy drifting snow";
				
		else if(conditionsLower.equals("low drifting sand")) return "drifting sand";
		else if(conditionsLower.equals("light low drifting sand")) return "light drifting sand";
		else if(conditionsLower.equals("heavy low drifting sand")) return "heavy drifting sand";				
		
		else if(conditionsLower.equals("small hail showers")) return "hail showers";
		else if(conditionsLower.equals("light small hail showers")) return "light hail showers";
		else if(conditionsLower.equals("heavy small hail showers")) return "heavy hail showers";				
		
		else if(conditionsLower.equals("heavy thunderstorms and ice pellets")) return "heavy thunderstorms, hail";
		else if(conditionsLower.equals("light thunderstorms and ice pellets")) return "light thunderstorms, hail";
		
		else if(conditionsLower.equals("heavy thunderstorms with small hail")) return "heavy thunderstorms, hail";
		else if(conditionsLower.equals("light thunderstorms with small hail")) return "light thunderstorms, hail";					
		
		else if(conditionsLower.equals("funnel cloud")) return "tornado warning";	
		else if(conditionsLower.equals("patches of fog")) return "some fog";	
		else return conditionsLower;
	}
}
