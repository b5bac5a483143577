/*
 * Lays out the dock as a centred row of at most cellCount icons and picks per-icon animations by
 * how many icons there are. The three tables are indexed first by icon count minus one and then by
 * position, so they serve one to five icons. layoutItems, findCellIndex and getVacantRect share
 * the same centring rule: the gap is what is left across the full column count, split into columns
 * plus one, and the margin centres only the icons present. While something is dragged over the
 * bar, vacantPos reserves an extra slot that widens the row and tells insertion where it goes.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lanvafen.vsharelauncher.R;

public class BottomBar extends CellPage {

    public BottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBar(Context context) {
        super(context);
    }

    /**
     * Row n holds the enter animations for a bar of n+1 icons, one per position.
     */
    private static int[][] enterAnimations = {
            {
                    R.anim.transition_dockbar_app_enter_1_0
            },
            {
                    R.anim.transition_dockbar_app_enter_2_0,
                    R.anim.transition_dockbar_app_enter_2_1
            },
            {
                    R.anim.transition_dockbar_app_enter_3_0,
                    R.anim.transition_dockbar_app_enter_3_1,
                    R.anim.transition_dockbar_app_enter_3_2
            },
            {
                    R.anim.transition_dockbar_app_enter_4_0,
                    R.anim.transition_dockbar_app_enter_4_1,
                    R.anim.transition_dockbar_app_enter_4_2,
                    R.anim.transition_dockbar_app_enter_4_3
            },
            {
                    R.anim.transition_dockbar_app_enter_5_0,
                    R.anim.transition_dockbar_app_enter_5_1,
                    R.anim.transition_dockbar_app_enter_5_2,
                    R.anim.transition_dockbar_app_enter_5_3,
                    R.anim.transition_dockbar_app_enter_5_4
            }
    };
    private static int[][] scaleOutAnimations = {
            {
                    R.anim.transition_dockbar_scale_out_1_0
            },
            {
                    R.anim.transition_dockbar_scale_out_2_0,
                    R.anim.transition_dockbar_scale_out_2_1
            },
            {
                    R.anim.transition_dockbar_scale_out_3_0,
                    R.anim.transition_dockbar_scale_out_3_1,
                    R.anim.transition_dockbar_scale_out_3_2
            },
            {
                    R.anim.transition_dockbar_scale_out_4_0,
                    R.anim.transition_dockbar_scale_out_4_1,
                    R.anim.transition_dockbar_scale_out_4_2,
                    R.anim.transition_dockbar_scale_out_4_3
            },
            {
                    R.anim.transition_dockbar_scale_out_5_0,
                    R.anim.transition_dockbar_scale_out_5_1,
                    R.anim.transition_dockbar_scale_out_5_2,
                    R.anim.transition_dockbar_scale_out_5_3,
                    R.anim.transition_dockbar_scale_out_5_4
            }
    };
    private static int[][] scaleInAnimations = {
            {
                    R.anim.transition_dockbar_scale_in_1_0
            },
            {
                    R.anim.transition_dockbar_scale_in_2_0,
                    R.anim.transition_dockbar_scale_in_2_1
            },
            {
                    R.anim.transition_dockbar_scale_in_3_0,
                    R.anim.transition_dockbar_scale_in_3_1,
                    R.anim.transition_dockbar_scale_in_3_2
            },
            {
                    R.anim.transition_dockbar_scale_in_4_0,
                    R.anim.transition_dockbar_scale_in_4_1,
                    R.anim.transition_dockbar_scale_in_4_2,
                    R.anim.transition_dockbar_scale_in_4_3
            },
            {
                    R.anim.transition_dockbar_scale_in_5_0,
                    R.anim.transition_dockbar_scale_in_5_1,
                    R.anim.transition_dockbar_scale_in_5_2,
                    R.anim.transition_dockbar_scale_in_5_3,
                    R.anim.transition_dockbar_scale_in_5_4
            }
    };

    @Override
    public int getSlideAttrId(int i) {
        // The current icon count chooses the row, so this expects one to five items.
        int animations[] = scaleInAnimations[items.size() - 1];
        if(i<animations.length){
            return animations[i];
        } else if(i<scaleInAnimations.length){
            // Past the row's end, position i takes the last entry of row i. With two icons, i = 3
            // gives scaleInAnimations[3][3], and an i of 5 or more gives 0.
            return scaleInAnimations[i][i];
        } else{
            return 0;
        }
    }

    @Override
    public int findCellIndex(int x, int y, int offsetX, int offsetY) {
        int posX = x - offsetX;
        int posY = y - offsetY;
        int index = -1;
        int count = items.size();
        Rect rect = null;
        // With width 500, four columns and 80-pixel images, the gap is (500 - 320) / 5 = 36, and
        // three icons get a margin of (500 - 108 - 240) / 2 = 76.
        int iconGap = (getWidth() - cellImgWidth * columns) / (columns + 1);
        int leftMargin = (getWidth() - iconGap * count - cellImgWidth * count) / 2;
        for(int i=0;i<count;++i){
            rect = new Rect();
            int row = i / columns;
            int column = i - columns * row;
            rect.left = leftMargin + column*cellWidth;
            rect.right = rect.left + cellWidth;
            rect.top = row* cellHeight +paddingTop;
            rect.bottom = rect.top + cellHeight;
            // Only the hit-test rects are scaled. The rects built in layoutItems are not.
            rect = BaseWidget.adjustRect(getContext(), rect);
            // Hits the first icon whose scaled left edge lies right of the touch within its row's
            // height, so the result is the slot in front of that icon.
            if(posX < rect.left && posY > rect.top && posY < rect.bottom){
                //命中
                index = i;
                break;
            }
        }
        // A touch past every icon appends at the end while the bar has room; a full bar then gives
        // -1.
        if(index == -1 && count < cellCount){
            index = count;//最后一个
        }
        return index;
    }

    @Override
    public void updateAttrs() {
        int i=0;
        int index = items.size() - 1;
        for(BaseWidget w: items){
            // Each icon gets the entries at its position in the row for the current count, so
            // three icons take columns 0 to 2 of row 2.
            int enterAnimation = enterAnimations[index][i];
            int exitAnimation = scaleOutAnimations[index][i];
            w.setAttrIds(enterAnimation, exitAnimation);
            i++;
        }
    }

    @Override
    public void layoutItems(boolean animator) {
        int count = items.size();
        // The vacant slot counts as an icon, so the margin shrinks and the row re-centres to leave
        // room for it.
        if(vacantPos >= 0 && count < cellCount){
            count++;
        }
        int iconGap = (getWidth() - cellImgWidth * columns) / (columns + 1);
        int leftMargin = (getWidth() - iconGap * count - cellImgWidth * count) / 2;
        cellRects.clear();
        for(int i=0;i<count;++i){
            Rect rect = new Rect();
            int row = i / columns;
            int column = i - columns * row;
            rect.left = leftMargin + column*cellWidth;
            rect.right = rect.left + cellWidth;
            rect.top = row*cellHeight + paddingTop;
            rect.bottom = rect.top + cellHeight;
            cellRects.add(rect);
        }
        super.layoutItems(animator);
    }


    @Override
    public int getRotateAttrId(int i) {
        // Same lookup as getSlideAttrId, using the scale-out table.
        int animations[] = scaleOutAnimations[items.size() - 1];
        if(i<animations.length){
            return animations[i];
        } else if(i<scaleOutAnimations.length){
            return scaleOutAnimations[i][i];
        } else{
            return 0;
        }
    }

    @Override
    public Rect getVacantRect() {
        // Sizes the row as if the dragged icon were already in, capped at a full bar. With no
        // vacantPos, the slot is the last one.
        int count = items.size() + 1;
        if(count>cellCount){
            count = cellCount;
        }
        int position = vacantPos;
        if(position == -1){
            position = count - 1;
        }
        int iconGap = (getWidth() - cellImgWidth * columns) / (columns + 1);
        int leftMargin = (getWidth() - iconGap * count - cellImgWidth * count) / 2;
        Rect rect = new Rect();
        int row = position / columns;
        int column = position - columns * row;
        // Offset by this view's left and top, so the rect is in the parent's coordinates, unlike
        // cellRects.
        rect.left = leftMargin + column*cellWidth + getLeft();
        rect.right = rect.left + cellWidth;
        rect.top = row* cellHeight +paddingTop+ getTop();
        rect.bottom = rect.top + cellHeight;
        return rect;
    }

    @Override
    public int getInsertablePosition() {
        int pos = -1;
        // A vacantPos at or past the end falls through: a bar with room, or an empty one, appends,
        // and a full bar gives -1.
        if(vacantPos != -1 && vacantPos<items.size()){
            pos = vacantPos;
        }else if(items.size() != cellCount || items.size()== 0){
            return items.size();
        }
        return pos;
    }
}
