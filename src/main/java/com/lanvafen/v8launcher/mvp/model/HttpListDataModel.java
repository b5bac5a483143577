/*
 * Extends ListModel with the page, message, time, item list and VSPage accessors a list model
 * exposes, plus request and parse durations that callers set through setters and read back through
 * the matching getters.
 */
package com.lanvafen.v8launcher.mvp.model;

import com.lanvafen.v8launcher.ListModel;

import java.util.List;

public interface HttpListDataModel extends ListModel {

	int getCurrentPage();

	String getExtra();

	long getParseDuration();

	long getRequestDuration();

	long getRequestParseDuration();

	List<?> getItemList();

	String getMsg();
	
	long getTime();

	void onJsonParsed();

	void setParseDuration(long duration);

	void setRequestDuration(long duration);

	void setRequestParseDuration(long duration);

	void copy(Object item);
	
	void initData();
	
	VSPage getVSPage();
}
