/*
 * Plain holder for a city, its country and a text data field.
 */
package com.lanvafen.v8launcher.data;

public class CityRecord {
	
	public String city;
	
	public String country;

	public String data;
}
