package com.lanvafen.v8launcher;

public interface DropDownListener {
	/**
	 * distance: how far the pull has gone down since the touch began.
	 */
	public abstract void onDropDown(int distance);
	public abstract void onDropDownEnd(int distance);
}
