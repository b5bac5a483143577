/*
 * Holds six fixed arrays of animation resource ids, one per grid of 4 or 5 columns by 4 to 6 rows.
 * Each array is exposed under four public names, for the cube, flip, rotate and slide page styles.
 * The four names of one grid refer to the same array object, so the style makes no difference to
 * the animation a cell gets. Each array's length equals columns times rows, and its entries run in
 * the order of the suffixes in their resource names, starting at 0.
 */
package com.lanvafen.v8launcher.widget;

import com.lanvafen.vsharelauncher.R;

/**
 * Per-cell launch animations that CellPage hands its cells, one table per grid of cols x rows.
 * Each entry scales the opened app up from its cell; the transition tables share one file per
 * cell position.
 */
public class CellAnimTables {
	/**
	 * 4 columns by 4 rows: 16 entries, suffixes 0 to 15.
	 */
	private static final int[] CELLS_4X4 = {
			R.anim.transition_cell_4x4_0, R.anim.transition_cell_4x4_1, R.anim.transition_cell_4x4_2,
			R.anim.transition_cell_4x4_3, R.anim.transition_cell_4x4_4, R.anim.transition_cell_4x4_5,
			R.anim.transition_cell_4x4_6, R.anim.transition_cell_4x4_7, R.anim.transition_cell_4x4_8,
			R.anim.transition_cell_4x4_9, R.anim.transition_cell_4x4_10, R.anim.transition_cell_4x4_11,
			R.anim.transition_cell_4x4_12, R.anim.transition_cell_4x4_13, R.anim.transition_cell_4x4_14,
			R.anim.transition_cell_4x4_15
	};
	/**
	 * 4 columns by 5 rows: 20 entries. These are distinct resources from the 5 by 4 table, even
	 * though both hold 20.
	 */
	private static final int[] CELLS_4X5 = {
			R.anim.transition_cell_4x5_0, R.anim.transition_cell_4x5_1, R.anim.transition_cell_4x5_2,
			R.anim.transition_cell_4x5_3, R.anim.transition_cell_4x5_4, R.anim.transition_cell_4x5_5,
			R.anim.transition_cell_4x5_6, R.anim.transition_cell_4x5_7, R.anim.transition_cell_4x5_8,
			R.anim.transition_cell_4x5_9, R.anim.transition_cell_4x5_10, R.anim.transition_cell_4x5_11,
			R.anim.transition_cell_4x5_12, R.anim.transition_cell_4x5_13, R.anim.transition_cell_4x5_14,
			R.anim.transition_cell_4x5_15, R.anim.transition_cell_4x5_16, R.anim.transition_cell_4x5_17,
			R.anim.transition_cell_4x5_18, R.anim.transition_cell_4x5_19
	};
	/**
	 * 4 columns by 6 rows: 24 entries, suffixes 0 to 23.
	 */
	private static final int[] CELLS_4X6 = {
			R.anim.transition_cell_4x6_0, R.anim.transition_cell_4x6_1, R.anim.transition_cell_4x6_2,
			R.anim.transition_cell_4x6_3, R.anim.transition_cell_4x6_4, R.anim.transition_cell_4x6_5,
			R.anim.transition_cell_4x6_6, R.anim.transition_cell_4x6_7, R.anim.transition_cell_4x6_8,
			R.anim.transition_cell_4x6_9, R.anim.transition_cell_4x6_10, R.anim.transition_cell_4x6_11,
			R.anim.transition_cell_4x6_12, R.anim.transition_cell_4x6_13, R.anim.transition_cell_4x6_14,
			R.anim.transition_cell_4x6_15, R.anim.transition_cell_4x6_16, R.anim.transition_cell_4x6_17,
			R.anim.transition_cell_4x6_18, R.anim.transition_cell_4x6_19, R.anim.transition_cell_4x6_20,
			R.anim.transition_cell_4x6_21, R.anim.transition_cell_4x6_22, R.anim.transition_cell_4x6_23
	};
	/**
	 * 5 columns by 4 rows: 20 entries, matched to the Cols5Rows4 names below.
	 */
	private static final int[] CELLS_5X4 = {
			R.anim.transition_cell_5x4_0, R.anim.transition_cell_5x4_1, R.anim.transition_cell_5x4_2,
			R.anim.transition_cell_5x4_3, R.anim.transition_cell_5x4_4, R.anim.transition_cell_5x4_5,
			R.anim.transition_cell_5x4_6, R.anim.transition_cell_5x4_7, R.anim.transition_cell_5x4_8,
			R.anim.transition_cell_5x4_9, R.anim.transition_cell_5x4_10, R.anim.transition_cell_5x4_11,
			R.anim.transition_cell_5x4_12, R.anim.transition_cell_5x4_13, R.anim.transition_cell_5x4_14,
			R.anim.transition_cell_5x4_15, R.anim.transition_cell_5x4_16, R.anim.transition_cell_5x4_17,
			R.anim.transition_cell_5x4_18, R.anim.transition_cell_5x4_19
	};
	/**
	 * 5 columns by 5 rows: 25 entries, suffixes 0 to 24.
	 */
	private static final int[] CELLS_5X5 = {
			R.anim.transition_cell_5x5_0, R.anim.transition_cell_5x5_1, R.anim.transition_cell_5x5_2,
			R.anim.transition_cell_5x5_3, R.anim.transition_cell_5x5_4, R.anim.transition_cell_5x5_5,
			R.anim.transition_cell_5x5_6, R.anim.transition_cell_5x5_7, R.anim.transition_cell_5x5_8,
			R.anim.transition_cell_5x5_9, R.anim.transition_cell_5x5_10, R.anim.transition_cell_5x5_11,
			R.anim.transition_cell_5x5_12, R.anim.transition_cell_5x5_13, R.anim.transition_cell_5x5_14,
			R.anim.transition_cell_5x5_15, R.anim.transition_cell_5x5_16, R.anim.transition_cell_5x5_17,
			R.anim.transition_cell_5x5_18, R.anim.transition_cell_5x5_19, R.anim.transition_cell_5x5_20,
			R.anim.transition_cell_5x5_21, R.anim.transition_cell_5x5_22, R.anim.transition_cell_5x5_23,
			R.anim.transition_cell_5x5_24
	};
	/**
	 * 5 columns by 6 rows: 30 entries, the largest table.
	 */
	private static final int[] CELLS_5X6 = {
			R.anim.transition_cell_5x6_0, R.anim.transition_cell_5x6_1, R.anim.transition_cell_5x6_2,
			R.anim.transition_cell_5x6_3, R.anim.transition_cell_5x6_4, R.anim.transition_cell_5x6_5,
			R.anim.transition_cell_5x6_6, R.anim.transition_cell_5x6_7, R.anim.transition_cell_5x6_8,
			R.anim.transition_cell_5x6_9, R.anim.transition_cell_5x6_10, R.anim.transition_cell_5x6_11,
			R.anim.transition_cell_5x6_12, R.anim.transition_cell_5x6_13, R.anim.transition_cell_5x6_14,
			R.anim.transition_cell_5x6_15, R.anim.transition_cell_5x6_16, R.anim.transition_cell_5x6_17,
			R.anim.transition_cell_5x6_18, R.anim.transition_cell_5x6_19, R.anim.transition_cell_5x6_20,
			R.anim.transition_cell_5x6_21, R.anim.transition_cell_5x6_22, R.anim.transition_cell_5x6_23,
			R.anim.transition_cell_5x6_24, R.anim.transition_cell_5x6_25, R.anim.transition_cell_5x6_26,
			R.anim.transition_cell_5x6_27, R.anim.transition_cell_5x6_28, R.anim.transition_cell_5x6_29
	};
	/**
	 * These fields are public, static and not final. Assigning one name a new array leaves its
	 * three siblings on the old one, while writing an element through any name changes what all
	 * four see.
	 */
	public static int[] cubeCols4Rows4 = CELLS_4X4, flipCols4Rows4 = CELLS_4X4,
			rotateCols4Rows4 = CELLS_4X4, slideCols4Rows4 = CELLS_4X4;
	/**
	 * Valid indexes are 0 to 19; any higher index throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] cubeCols4Rows5 = CELLS_4X5, flipCols4Rows5 = CELLS_4X5,
			rotateCols4Rows5 = CELLS_4X5, slideCols4Rows5 = CELLS_4X5;
	/**
	 * The 4 by 6 names; valid indexes are 0 to 23.
	 */
	public static int[] cubeCols4Rows6 = CELLS_4X6, flipCols4Rows6 = CELLS_4X6,
			rotateCols4Rows6 = CELLS_4X6, slideCols4Rows6 = CELLS_4X6;
	/**
	 * Same length as the 4 by 5 names but different resources, so columns and rows must not be
	 * swapped when choosing a table.
	 */
	public static int[] cubeCols5Rows4 = CELLS_5X4, flipCols5Rows4 = CELLS_5X4,
			rotateCols5Rows4 = CELLS_5X4, slideCols5Rows4 = CELLS_5X4;
	/**
	 * The 5 by 5 names; valid indexes are 0 to 24.
	 */
	public static int[] cubeCols5Rows5 = CELLS_5X5, flipCols5Rows5 = CELLS_5X5,
			rotateCols5Rows5 = CELLS_5X5, slideCols5Rows5 = CELLS_5X5;
	/**
	 * The 5 by 6 names; valid indexes are 0 to 29.
	 */
	public static int[] cubeCols5Rows6 = CELLS_5X6, flipCols5Rows6 = CELLS_5X6,
			rotateCols5Rows6 = CELLS_5X6, slideCols5Rows6 = CELLS_5X6;
}
