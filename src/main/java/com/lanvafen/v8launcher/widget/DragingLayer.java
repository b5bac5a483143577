/*
 * Draws the dragged widget above its child views and animates it into place when it is dropped.
 * offsetDragItem moves it as the finger moves. startDropAnimation either hands it straight back to
 * the workspace or runs a Scroller from 0 to 1000 over 500 ms, and a handler tick every 20 ms
 * turns its value into a position between the start and target rects. When the scroll finishes,
 * the workspace is told of the drop and the item is released, so setWorkspace must be called
 * before any drop.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class DragingLayer extends FrameLayout {

	public DragingLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroller();
	}

	public DragingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	public DragingLayer(Context context) {
		super(context);
		initScroller();
	}

	private String logTag = "DragingLayer";
	private BaseWidget dragItem;
	private int animationDuration = 500;
	private Scroller scroller;
	private boolean animating;
	private int dragOffsetX;
	private int dragOffsetY;
	private Rect startBounds;
	private Rect endBounds;
	/**
	 * Quintic ease-out: at half the duration, (0.5 - 1)^5 + 1 = 0.96875, so most of the travel
	 * happens early.
	 */
	private static final Interpolator easeOutInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1;
		}
	};
	private Workspace workspace;
	private final int animateWhat = 3;

	// progress runs from 0 to 1000 between startBounds and endBounds
	private void updateDragPosition(int progress) {
		if (dragItem != null) {
			Rect rect = dragItem.getDragRect();
			int left = endBounds.left - startBounds.left;
			int top = endBounds.top - startBounds.top;
			
			// With start left 100, end left 300 and progress 500, left = 200 * 500 / 1000 + 100 =
			// 200.
			rect.left = left * progress/1000 + startBounds.left;
			rect.top = top * progress/1000 + startBounds.top;
			// Only the corner moves gradually; the size switches to the target size on the first
			// tick.
			rect.right = rect.left + endBounds.width();
			rect.bottom = rect.top + endBounds.height();
		}
	}

	private void initScroller() {
		scroller = new Scroller(getContext(), easeOutInterpolator);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case animateWhat:
				if(animating == true){
					if (!scroller.isFinished()) {
						if (scroller.computeScrollOffset()) {
							int x = scroller.getCurrX();
							updateDragPosition(x);
						}
						invalidate();
						// Dropping any queued tick first keeps a single pending tick, so the
						// animation is not driven twice.
						handler.removeMessages(animateWhat);
						handler.sendEmptyMessageDelayed(animateWhat, 20);
					} else {
						animating = false;
						workspace.onDragItemDropped(dragItem);
						dragItem = null;
					}
				}
				break;

			default:
				break;
			}
		}

	};

	public void offsetDragItem(int offsetX, int offsetY) {
		
		if(dragItem!=null){
			dragOffsetX = offsetX;
			dragOffsetY = offsetY;
			
			Rect rect = dragItem.getDragRect();
			
			int width = rect.width();
		    int height = rect.height();
			// The offset is added to the current position, so callers pass the change since the
			// last call, not the total.
			rect.left = rect.left+ dragOffsetX;
		    rect.top = rect.top+dragOffsetY;
		    rect.right = width + rect.left;
		    rect.bottom = height+rect.top;
		    
			invalidate();
		}
	}

	public void startDropAnimation(Rect dest, boolean endDrag) {
		// A second drop during the animation is ignored, and the first one decides the target.
		if (animating) {
			return;
		}
		if(dragItem!=null){
			if(!endDrag){
				animating = false;
				workspace.onDragItemDropped(dragItem);
				dragItem = null;
			}else{
				this.endBounds = new Rect(dest);
				this.startBounds = new Rect(dragItem.getDragRect());
				scroller.startScroll(0, 0, 1000, 0, animationDuration);
				animating = true;
				handler.sendEmptyMessage(animateWhat);
			}
		}
	}

	public void setDragItem(BaseWidget item) {
		this.dragItem = item;
	}

	public boolean isAnimating() {
		return animating;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children keeps the dragged item on top of them.
		super.dispatchDraw(canvas);
		if (dragItem != null) {
			Rect rect = dragItem.getDragRect();
			if (animating) {
				dragItem.drawDropping(canvas, rect);
			} else if (dragItem.isHovering()) {
				dragItem.drawHovering(canvas, rect);
			} else {
				dragItem.drawDragging(canvas, rect);
			}
		}
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}
}
