package com.lanvafen.v8launcher;

public interface DropDownListener {
	/**
	 * Index of the item within the drop-down.
	 */
	public abstract void onItemSelected(int index);
	public abstract void onItemDeselected(int index);
}
