/*
 * Plain holder for four string fields: name, value, extra and path.
 */
package com.lanvafen.v8launcher.data;

public class StringRecord {

	public String name;

	public String value;

	public String extra;
	
	public String path;

}
