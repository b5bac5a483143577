/*
 * Shows a full-screen translucent system-alert window that dims the screen, marks two target
 * regions and places a callout beside each, with the callout text naming two apps. show sets the
 * static context and WindowManager and stores the two names. It then positions both callouts
 * through layoutSteps, adds the window and sets shown; hide reverses this. The first callout fades
 * in, the end of that fade starts the second fade, and the end of the second starts
 * GuidingService. The context, window manager, names, the single overlay view and the shown flag
 * are all static and shared by every caller.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.service.GuidingService;
import com.lanvafen.vsharelauncher.R;

public class GuidingOverlay {
/**
 * Looks up the platform dimen status_bar_height through the static context, so initWindowManager
 * must have set context first; show calls it before layoutSteps reaches this method.
 */
public static int getStatusBarHeight() {
        
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        
        // getIdentifier returns 0 when no such resource exists; the height then stays 0 and the
        // tops passed to layoutSteps are used unshifted.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        
        return result;
        
    }
	
	static Context context;
	static WindowManager windowManager;
	/**
	 * Stops show from adding the window twice; it is set only after addView returns and cleared by
	 * hide.
	 */
	static boolean shown;
	static String firstAppName, secondAppName;
	/**
	 * Holds both callouts as children; dispatchDraw paints the dim layer under them, and both
	 * touch handlers return false so this view never consumes input.
	 */
	static public class GuidingOverlayView extends FrameLayout{
		
		public GuidingOverlayView(Context context) {
			super(context);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			firstStepView =  inflater.inflate(R.layout.set_guiding_step_1, null, false);;
			// The view was inflated without params, so addView gives it FrameLayout's default
			// LayoutParams; showFirstStep later casts these and edits their margins.
			addView(firstStepView);
			// Stays hidden until animateFirstStep makes it visible.
			firstStepView.setVisibility(View.INVISIBLE);
			
			secondStepView =  inflater.inflate(R.layout.set_guiding_step_2, null, false);;
			addView(secondStepView);
			secondStepView.setVisibility(View.INVISIBLE);
			
		}

		/**
		 * Target regions in overlay coordinates that dispatchDraw paints; each is null until its
		 * show method runs.
		 */
		RectF firstStepRect;
		RectF secondStepRect;
		
		View firstStepView, secondStepView;
		LayoutInflater inflater;
	    
	   public void hideSteps() {
		   if (firstStepView != null) {
			   firstStepView.setVisibility(View.INVISIBLE);
		   }
		   
		   if (secondStepView != null) {
			   secondStepView.setVisibility(View.INVISIBLE);			   
		   }
	   }
		/**
		 * Records the target rect, measures the callout, sets its margins and text, then starts
		 * the fade chain; the second callout only becomes visible through the end of this fade.
		 */
		public void showFirstStep(int left, int top, int width, int height) {
			
			
			if (firstStepRect == null) {
				firstStepRect = new RectF();				
			}
			firstStepRect.left = left;
			firstStepRect.right = firstStepRect.left + width;
			firstStepRect.top = top;
			firstStepRect.bottom = firstStepRect.top + height;
			
			// Specs of 0 are UNSPECIFIED, so the view reports its natural size, which the margins
			// below use.
			firstStepView.measure(0, 0);
			int w = firstStepView.getMeasuredWidth();
			int h = firstStepView.getMeasuredHeight();
			
			FrameLayout.LayoutParams lp = (LayoutParams) firstStepView.getLayoutParams();
			// Puts the callout's bottom edge on the target's top edge; for example, top 300 and h
			// 120 give a margin of 180.
			lp.topMargin = top - h;
			// Integer arithmetic: width 100 gives 100/2 - 100/4 = 25, so left 40 yields a margin
			// of 65.
			lp.leftMargin = left + width/2- width/4;
			
			ImageView bg = (ImageView) firstStepView.findViewById(R.id.bg);
			bg.setImageResource(R.drawable.step_1_bg);
			
			TextView stepView = (TextView) firstStepView.findViewById(R.id.text);
			String appname = "\"" + GuidingOverlay.firstAppName + "\"";
			stepView.setText(String.format(getResources().getString(R.string.set_home_first), appname));
			stepView.setWidth(LayoutMetrics.getStep1BgWidth() - 40);
			
			int screenWidth = LayoutMetrics.getScreenWidth();
			
			// A target in the right half pins the callout to the right screen edge and uses the
			// mirrored background instead; for example, screenWidth 1080 and w 400 give 680.
			if (left >= screenWidth/2) {
				lp.leftMargin = screenWidth - w;
				bg.setImageResource(R.drawable.step_1_bg_2);
			}
			
			animateFirstStep();
		}
		/**
		 * Fades the first callout in over 1500 ms; setFillAfter keeps it opaque afterwards, and
		 * the end of the fade triggers the second step.
		 */
		public void animateFirstStep() {
			AnimationSet as = new AnimationSet(true);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(1500);
			as.addAnimation(animation);
			as.setFillAfter(true);
			as.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					animateSecondStep();				
				}
			});
			// The view must be visible before startAnimation, or the fade would run on a hidden
			// view.
			firstStepView.setVisibility(View.VISIBLE);
			
			firstStepView.startAnimation(as);
			
		}
		/**
		 * Only positions and fills the second callout; it stays invisible until animateSecondStep
		 * runs at the end of the first fade.
		 */
		public void showSecondStep(int left, int top, int width, int height) {
			
			if (secondStepRect == null) {
				secondStepRect = new RectF();				
			}
			secondStepRect.left = left;
			secondStepRect.right = secondStepRect.left + width;
			secondStepRect.top = top;
			secondStepRect.bottom = secondStepRect.top + height;
			
			secondStepView.measure(0, 0);
			int w = secondStepView.getMeasuredWidth();
			int h = secondStepView.getMeasuredHeight();
			
			FrameLayout.LayoutParams lp = (LayoutParams) secondStepView.getLayoutParams();
			// Sets the callout 20 px lower than flush, so it overlaps the target; for example, top
			// 500 and h 120 give 400.
			lp.topMargin = top - h + 20;
			// Starts at the target's horizontal centre; unlike the first step there is no
			// right-edge pinning.
			lp.leftMargin = left + width/2;
			
			TextView stepView = (TextView) secondStepView.findViewById(R.id.text);
			String appname = "\"" + GuidingOverlay.secondAppName + "\"";
			stepView.setText(String.format(getResources().getString(R.string.set_home_then), appname));
			stepView.setWidth(LayoutMetrics.getStep2BgWidth() - 20);
			
		}
		
		/**
		 * Runs the same 1500 ms fade; its end starts GuidingService, so the service begins after
		 * both callouts have faded in.
		 */
		public void animateSecondStep() {
			AnimationSet as = new AnimationSet(true);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(1500);
			as.addAnimation(animation);
			as.setFillAfter(true);
			as.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					startGuidingService();				
				}
			});
			secondStepView.setVisibility(View.VISIBLE);
			secondStepView.startAnimation(as);
			
			
			
		}
		
		@Override
		protected void dispatchDraw(Canvas canvas) {
			int scrollX = getScrollX();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// XOR lets the step rectangles cut holes
			// into the dimmed background.
			paint.setColor(Color.BLACK);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
			paint.setAlpha(0xb4);
			// Both rects must be set before the first draw; layoutSteps fills them before
			// addOverlayView adds the window.
			canvas.drawRoundRect(firstStepRect, 20, 20, paint);
			
			canvas.drawRoundRect(secondStepRect, 20, 20, paint);
			
			// draw the background.
			int w = LayoutMetrics.getScreenWidth();
			int h = LayoutMetrics.getScreenHeight();
			
			
			
			// Drawn after the two rounded rects with the same XOR paint, so it combines with them
			// instead of plainly covering them.
			canvas.drawRect(new Rect(0,0,w,h), paint);		
			
			// Children are drawn after the dim layer, so the callouts sit on top of it.
			super.dispatchDraw(canvas);
			
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return false;
		}
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			
			return false;
		}
	}
	
	/**
	 * Created on the first show and reused after that; hide removes it from the window but keeps
	 * the instance.
	 */
	private static GuidingOverlayView overlay;

	/**
	 * Callers pass tops in screen coordinates, and subtracting the status bar height shifts them
	 * into the overlay's space; for example, t1 300 with a 72 px bar gives 228.
	 */
	private static void layoutSteps(int l1, int t1, int w1, int h1, int l2, int t2, int w2, int h2) {
		if (overlay == null) {
			overlay = new GuidingOverlayView(context);
		}
		
		
		int statusBarHeight = getStatusBarHeight();
		
		overlay.showFirstStep(l1, t1 - statusBarHeight, w1, h1);
		overlay.showSecondStep(l2,  t2 -statusBarHeight, w2, h2);
		
	}
	public static void show(String appName1, int l1, int t1, int w1, int h1,
			String appName2, int l2, int t2, int w2, int h2) {
		// Calls made while the overlay is up are ignored, along with their new names and
		// positions.
		if (!shown) {
			// Order matters: context must exist before the view and the status bar lookup, and
			// both rects must be set before the window is added and drawn.
			initWindowManager();
			
			GuidingOverlay.firstAppName = appName1;
			GuidingOverlay.secondAppName = appName2;
			
			layoutSteps(l1, t1, w1, h1, l2, t2, w2, h2);
			
			addOverlayView();
		}
	
	}

	public static void hide() {
		if (shown && overlay != null) {
			overlay.hideSteps();
			windowManager.removeView(overlay);
			
			// Cleared so that a later show adds the window again.
			shown = false;
		}
		
	}
	public static boolean isShowing() {
		return shown;
	}
	public static void startGuidingService() {
		
		// Uses the application object as the context, so no activity is needed to start the
		// service.
		Context ctx = LaucherApplication.getInstance();
		
		Intent si = new Intent();
		si.setClass(ctx, GuidingService.class);
		ctx.startService(si);
	}

	private static void initWindowManager() {
		if (context == null) {
			context = LaucherApplication.getInstance();
		}
		if (windowManager == null) {
			windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			
		}
	}
	private static void addOverlayView() {
	
		
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// A system-alert window draws above other apps' windows.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.flags = 0;
		 
		// The window never takes key focus, so key input stays with the app beneath.
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; 
		

		
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// With NOT_TOUCH_MODAL and NOT_TOUCHABLE, the window receives no touches and they pass to
		// whatever lies beneath.
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		

		
		// A translucent format lets the partial alpha of the dim layer show the screen behind it.
		params.format = PixelFormat.TRANSLUCENT;
		
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;		

		
		
		// shown is set only after addView returns; if there is no overlay, the flag stays false.
		if (overlay != null) {
			windowManager.addView(overlay, params);			
			
			overlay.setFocusableInTouchMode(false);
			
			shown = true;
			
		}
	
	}
}
