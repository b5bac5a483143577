/*
 * Presents an open folder as an overlay: a paged 3x3 grid of app widgets plus an editable title
 * bar, both placed around the view's center from LayoutMetrics sizes. setFolderInfo fills pages
 * from a FolderInfo: items that already have a page and position go there, and the rest are
 * appended. addItem appends to the last page and grows a new page when that page rejects the item.
 * openFolder and closeFolder animate the page container between a source point and full size;
 * closeFolder writes the title, item order and rendered icon back into the FolderInfo, then clears
 * it when the animation ends. Shaking mode enables renaming and the clear button and draws a dark
 * rounded backdrop behind the title, and the keyboard's Done action posts a message that tells the
 * Workspace editing is complete.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.data.AppCategory;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.FolderInfo;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FolderLayer extends FrameLayout{
	/**
	 * Centered bounds of the page background in this view's coordinates, rebuilt by layoutFolder
	 * on every size change and null until the first one.
	 */
	RectF                	containerRect;
	/**
	 * Bounds of the title frame, also set by layoutFolder; dispatchDraw draws the shaking-mode
	 * backdrop here and skips it while this is still null.
	 */
	RectF					titleRect;	
	/**
	 * Folder being shown; replaced by setFolderInfo and createFolderFrom and set to null when the
	 * close animation ends, so the methods that dereference it only work while a folder is open.
	 */
	FolderInfo				folderInfo;
	EditText				nameEditor;
	PageContainer    		pageContainer;
	PageIndicator    		pageIndicator;
	private Scroller 		scroller;
	/**
	 * Milliseconds for both the scale and the translate part of the open and close animations.
	 */
	private int      		animDuration = 400;
	private Workspace 		workspace;
	View					titleFrame;
	View					clearButton;
	private int      		cornerRadius = 20;
	/**
	 * True from the start of openFolder or closeFolder until that animation's end listener runs;
	 * read through isAnimating.
	 */
	private boolean     	animating;
	/**
	 * Vertical shift subtracted from getVacantRect results; zero until setTopOffset is called.
	 */
	private int				topOffset ;
	boolean					shakingMode;
	// quintic ease-out
	private static final Interpolator scrollInterpolator = new Interpolator() {
		// Maps f to 1-(1-f)^5: f=0 gives 0, f=0.5 gives 1-0.03125=0.96875, f=1 gives 1, so most of
		// the movement happens early.
		public float getInterpolation(float f) {
			f -= 1.0f;
			return f * f * f * f * f + 1;
		}
	};

	/**
	 * Posted from the name editor's Done action, so the workspace callback runs on a later pass of
	 * the handler's looper instead of inside the IME callback.
	 */
	final private int closeMessage = 4;

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case closeMessage:
					if(workspace != null){
						// Only the close code is acted on, and nothing happens when no workspace
						// has been set.
						workspace.folderEditComplete();
					}
					break;
				default:
					break;
			}
		}
		
	};


	public FolderLayer(Context context) {
		super(context);
		// Each constructor builds the scroller; child views are inflated later in onFinishInflate.
		initScroller();
	}
	public FolderLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	public FolderLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroller();
	}

	/**
	 * Returns the page at index, first appending 3x3 pages for every missing index from the
	 * current count up to index. Example: with 1 page and index 2, pages 1 and 2 are created,
	 * numbered, wired to the workspace and given cell geometry, then page 2 is returned; an index
	 * below the count just returns the existing page.
	 */
	private CellPage ensurePage(int index) {
		CellPage page = null;
		int pageCount = pageContainer.getTotalPages();
		if (index < pageCount)
			page = pageContainer.getPage(index);
		else
			for (int j = pageCount;; j++) {
				if (j > index)
					break;
				page = new CellPage(getContext());
				page.setGrid(3, 3);
				page.setPageIndex(j);
				page.setWorkspace(this.workspace);
				pageContainer.addPage(page);
				page.recalcCells();
			}
		page = pageContainer.getPage(index);

		return page;
	}

	private void initScroller() {
		scroller = new Scroller(getContext(), scrollInterpolator);
	}
	/**
	 * Picks the category name shared by the most items, looking up each package with
	 * AppCategory.lookup and using a fallback name when that returns null. Only a strictly larger
	 * count replaces the pick, so ties go to whichever entry the HashMap iterates first; an empty
	 * folder returns the initial value.
	 */
	String  getFolderCategroy(FolderInfo folderInfo){
		HashMap<String,Integer> categroyMap=new HashMap<String,Integer>();
		String categroy="nuknow";
		int count=0;
		for(AppItem item:folderInfo.items){
			AppCategory appcategory=AppCategory.lookup(item.packageName);
			String name="unknow";
			if(appcategory!=null)
				name=appcategory.categoryName;
			  Integer value=categroyMap.get(name);
			  if(value==null)
				  value=new Integer(1);
			  else
				  value=value+1;
			  categroyMap.put(name,value);
		}
		for (Map.Entry<String, Integer> entry : categroyMap.entrySet()) {
			String catName=entry.getKey();
			int catCount=entry.getValue();
			if(catCount>count){
				count=catCount;
				categroy=catName;
			}			
		}	
		return categroy;
	}
	/**
	 * Inflates the folder layout and binds the editor, clear button, page container, indicator and
	 * title frame; every method that touches pageContainer or titleFrame depends on this having
	 * run.
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView=inflater.inflate(R.layout.folder_layer,null);
		nameEditor=(EditText) contentView.findViewById(R.id.folder_name_editor);
		nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE );
		if(folderInfo!=null){
			nameEditor.setText(folderInfo.title);
		}
		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the Done action; other actions fall through to default
				// handling.
				boolean handled = false; 
			    switch (actionId) { 
			        case EditorInfo.IME_ACTION_DONE: 
			        	handler.sendEmptyMessage(closeMessage);
			        	hideKeyboard();
			        	handled = true; 
			        	break; 
			    } 
				return handled;
			}
		});
		clearButton=contentView.findViewById(R.id.clear_btn);
		clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nameEditor.setText("");
			}
		});
		pageContainer = (PageContainer)contentView.findViewById(R.id.page_container);
		pageContainer.setNeedBg(true);
		pageContainer.setGridSize(3, 3);
		pageIndicator=(PageIndicator)contentView.findViewById(R.id.page_indicator);
		pageContainer.setIndicator(pageIndicator);
		titleFrame=contentView.findViewById(R.id.title_frame);
		// Applies the current mode here because setShakingMode skips these controls while they are
		// still null.
		if(shakingMode){
			clearButton.setVisibility(View.VISIBLE);
			nameEditor.setEnabled(true);
		}else{
			clearButton.setVisibility(View.INVISIBLE);
			nameEditor.setEnabled(false);
		}
		addView(contentView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Hides the soft keyboard through this view's window token, and only when the input method
	 * manager reports itself active.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (imm.isActive()) { 
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		} 
	}
	/**
	 * Sizes and centers the page container and title frame from LayoutMetrics and records their
	 * rectangles. The background's extra height over the page is split evenly: 600 background and
	 * 540 page give 30 padding above and below. The title's top margin is a quarter of the height
	 * left after the container and two title heights: height 1000, container 600, title 50 gives
	 * (1000-600-100)/4 = 75.
	 */
	private void layoutFolder() {
		int l, t;
		int maxFolderWidth = LayoutMetrics.getFolderPageWidth();
		int maxFolderHeight = LayoutMetrics.getFolderPageHeight();
		int containerWidth = LayoutMetrics.getFolderPageBgWidth();
		int containerHeight = LayoutMetrics.getFolderPageBgHeight();
		int titleWidth = LayoutMetrics.getFolderAreaWidth();
		int titleHeight = LayoutMetrics.getFolderTitleHeight();
		FrameLayout.LayoutParams containerP = (FrameLayout.LayoutParams)pageContainer.getLayoutParams();
		containerP.width=containerWidth;
		containerP.height=containerHeight;
		containerP.gravity=Gravity.CENTER;;
		pageContainer.setLayoutParams(containerP);
		int leftPadding=0;
		int topPadding=(containerHeight-maxFolderHeight)/2;
		int rightPadding=0;
		int bottomPadding=(containerHeight-maxFolderHeight)/2;
		pageContainer.setPagePadding(leftPadding, topPadding, rightPadding, bottomPadding);
		l = (getWidth() / 2 - containerWidth / 2);
		t = getHeight() / 2 - containerHeight / 2;
		containerRect = new RectF(l, t, l + containerWidth, t + containerHeight);
		FrameLayout.LayoutParams titleP = (FrameLayout.LayoutParams)titleFrame.getLayoutParams();
		titleP.width=titleWidth;
		titleP.height=titleHeight;
		titleP.topMargin=(getHeight()- containerHeight-titleHeight-titleHeight)/4;
		titleFrame.setLayoutParams(titleP);
		l=getWidth()/2-titleWidth/2;
		t=titleP.topMargin;
		titleRect=new RectF(l,t,l+titleWidth,t+titleHeight);
	}
	//save name items position..
	public FolderInfo saveFolderInfo() {
		// Rebuilds the title and item list from the editor and the container's current widget
		// order, so moves made while open are kept; the list is replaced, not edited. Also stops
		// shaking on the focused page and renders a new icon from the saved items.
		folderInfo.title=new String(nameEditor.getText().toString());
		folderInfo.items=new ArrayList<AppItem>();
		ArrayList<BaseWidget> items=pageContainer.getItemList();
		for(int i=0;i<items.size();i++){
			BaseWidget widget=items.get(i);
			folderInfo.items.add(widget.getAppItem());
		}
		if(pageContainer.getPage(0)!=null){
			CellPage page=pageContainer.getFocusPage();
			page.setShakingMode(false);
		}
		folderInfo.icon=getFolderIcon();
		return folderInfo;
	}
	/**
	 * Adds the offsets to this view's position so the container can map the point into its cells;
	 * returns whatever widget the container finds there.
	 */
	public BaseWidget getItemAtPoint(int x, int y, int offsetX, int offsetY) {
		int l, t;
		l = getLeft() + offsetX;
		t = getTop() + offsetY;
		return pageContainer.findItemAt(x, y, l, t);
	}


	/**
	 * Appends after all existing items: the item takes this folder's id, its page and position are
	 * reset to -1, and it goes to the last page, creating page 0 if none exist. When that page
	 * returns no widget, a page at index pageCount is ensured and tried. The item is also appended
	 * to folderInfo.items, so folderInfo must be set.
	 */
	public void addItem(AppItem item) {
		Log.d("FolderLayer", "addNewApp item=" + item.title+", folderid="+folderInfo.folderId);
		item.folderId=folderInfo.folderId;
		int pageCount = pageContainer.getTotalPages();
		CellPage lastPage = null;
		if (pageCount == 0) {
			lastPage = ensurePage(0);
		} else {
			lastPage = pageContainer.getPage(pageCount - 1);
		}
		item.page=-1;
		item.position=-1;
		BaseWidget widget = lastPage.addAppItem(item);
		if (widget == null) {
			lastPage = ensurePage(pageCount);
			widget = lastPage.addAppItem(item);
		}
		folderInfo.items.add(item);
	}
	/**
	 * Starts a new folder holding the item of a widget constructed from source; the id is the
	 * current time in milliseconds plus FolderInfo.nextOffset. Page and position of -1 mark the
	 * item unplaced, so setFolderInfo appends it through addItem.
	 */
	public void createFolderFrom(BaseWidget source) {
		FolderInfo folder = new FolderInfo();
		folder.title = "New Folder";
		folder.items = new ArrayList<AppItem>();
		folder.folderId=System.currentTimeMillis() + FolderInfo.nextOffset(getContext());
		BaseWidget item = new BaseWidget(source);
		item.getAppItem().page=-1;
		item.getAppItem().position=-1;
		folder.items.add(item.getAppItem());
		folderInfo = folder;
		this.setFolderInfo(folderInfo);
		// Guarantees page 0 exists even when setFolderInfo created none.
		this.ensurePage(0);
	}
	/**
	 * Plays the title fade-out only when isAnim is true; otherwise does nothing.
	 */
	public void fadeOutTitle(boolean isAnim){
		if(isAnim){
			Animation ani=AnimationUtils.loadAnimation(getContext(), R.anim.folder_title_fade_out);
			titleFrame.startAnimation(ani);
		}
	}
	
	/**
	 * Saves the folder, then shrinks the page container while moving it toward actionSrcX,
	 * actionSrcY over animDuration. The scale is icon width over background width, e.g. 96/480 =
	 * 0.2. When the animation ends, folderInfo becomes null and all pages are removed, so callers
	 * must read the saved info before then.
	 */
	public void closeFolder(boolean isAnimation,int actionSrcX,int actionSrcY) {
		Log.d("FolderLayer", "closeFolder  itemX="+actionSrcX+", itemY="+actionSrcY);
		this.animating=true;
		saveFolderInfo();
		for (int i = 0; i < folderInfo.items.size(); i++) {
			folderInfo.items.get(i).folderId=folderInfo.folderId;//reset folder id
		}
		// Hidden for the rest of the close; openFolder shows it again after its own animation.
		pageIndicator.setVisibility(View.INVISIBLE);
		AnimationSet applyAnimation = new AnimationSet(true);
		//scal 
		int iconWidth=LayoutMetrics.getScaledIconWidth();
		int iconHeight=LayoutMetrics.getScaledIconHeight();
		float scalX=(float)iconWidth/LayoutMetrics.getFolderPageBgWidth();
		float scalY=(float)iconWidth/LayoutMetrics.getFolderPageBgWidth();
		Animation ani=new ScaleAnimation(1, scalX, 1, scalY);
		ani.setDuration(animDuration);
		applyAnimation.addAnimation(ani);
		// Keeps the container at its shrunken end state until its views are removed in the end
		// listener.
		applyAnimation.setFillAfter(true);
		//transl
		float	itemLeft=pageContainer.getLeft();
		float	itemTop=pageContainer.getTop();
		// Without a pivot the scale works about the container's top-left corner, so translating by
		// the source point's offset from that corner lands the shrunken container on the point.
		float	centerLeft=(float)actionSrcX-pageContainer.getLeft();
		float	centerTop=(float)actionSrcY-pageContainer.getTop();
		Animation translateAnimation = new TranslateAnimation(0f, centerLeft, 0f, centerTop);
		translateAnimation.setDuration(animDuration);
		applyAnimation.addAnimation(translateAnimation);
		pageContainer.startAnimation(applyAnimation);
		applyAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				folderInfo=null;
				pageContainer.removeAllViews();
				animating=false;
			}
		});
		// The title fades out only in shaking mode.
		if(shakingMode){
			fadeOutTitle(true);
		}
	}
	/**
	 * Uses strict comparisons, so a point exactly on an edge of the container or the title frame
	 * counts as outside.
	 */
	public boolean isOutsideFolder(int x, int y) {
		boolean isInContainer=(x>pageContainer.getLeft())&&(x<pageContainer.getRight())&&(y>pageContainer.getTop())&&(y<pageContainer.getBottom());
		boolean isInTitle=(x>titleFrame.getLeft())&&(x<titleFrame.getRight())&&(y>titleFrame.getTop())&&(y<titleFrame.getBottom());
		return (!isInContainer && !isInTitle);
	}

	/**
	 * Bounds are inclusive here, unlike isOutsideFolder; returns -1 for points off the container,
	 * otherwise the container's cell index, passing this view's position plus the offsets.
	 */
	public int getDropPosition(int x, int y, int offsetX, int offsetY) {
		int l, t;
		l = getLeft() + offsetX;
		t = getTop() + offsetY;
		int position = -1;
		if ((x >= pageContainer.getLeft()) && (x <= pageContainer.getRight())
				&& (y >= pageContainer.getTop()) && (y <= pageContainer.getBottom())) {
			position = pageContainer.findCellIndex(x, y, l, t);
		}
		return position;
	}

	public Bitmap getFolderIcon() {
		return folderInfo.renderIcon(getContext());
	}
	public void fadeInTitle(boolean isAnim){
		if(isAnim){
			Animation ani=AnimationUtils.loadAnimation(getContext(), R.anim.folder_title_fade_in);
			titleFrame.startAnimation(ani);
		}
	}

	/**
	 * Reverse of closeFolder: shows the layer and grows the container from the source point to
	 * full size, starting translated by the point's offset from the container's top-left. The
	 * indicator stays hidden during the motion and appears when it ends, along with shaking mode
	 * reapplied to the pages; the title always fades in.
	 */
	public void openFolder(boolean isAnimation, int actionSrcX, int actionSrcY) {
		Log.d("FolderLayer", "openFolder  itemX="+actionSrcX+", itemY="+actionSrcY);
		animating=true;
		setVisibility(View.VISIBLE);
		pageIndicator.setVisibility(View.INVISIBLE);
		AnimationSet applyAnimation = new AnimationSet(true);
		//scal 
		int iconWidth=LayoutMetrics.getScaledIconWidth();
		int iconHeight=LayoutMetrics.getScaledIconHeight();
		float scalX=(float)iconWidth/LayoutMetrics.getFolderPageBgWidth();
		float scalY=(float)iconWidth/LayoutMetrics.getFolderPageBgWidth();
		Animation ani=new ScaleAnimation(scalX,1, scalY,1);
		ani.setDuration(animDuration);
		applyAnimation.addAnimation(ani);
		applyAnimation.setFillAfter(true);
		//transl
		float	itemLeft=pageContainer.getLeft();
		float	itemTop=pageContainer.getTop();
		float	centerLeft=(float)actionSrcX-itemLeft;
		float	centerTop=(float)actionSrcY-itemTop;
		Animation translateAnimation = new TranslateAnimation(centerLeft,0f ,centerTop,0f);
		translateAnimation.setDuration(animDuration);
		applyAnimation.addAnimation(translateAnimation);
		pageContainer.startAnimation(applyAnimation);
		applyAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Reapplies the mode through setShakingMode so the pages start shaking only after
				// the opening motion.
				if(shakingMode)
					setShakingMode(true);
				 pageContainer.getFocusPage().invalidate();
				 pageIndicator.setVisibility(View.VISIBLE);
				 animating=false;
			}
		});
		fadeInTitle(true);
	}
	public boolean isAnimating(){
		return this.animating;
	}
	
	public void refreshPages(){
		pageContainer.clearPages();
	}
	/**
	 * Draws the rounded backdrop before the children, so the title frame renders on top of it; the
	 * alpha comes from AppConfig.pageSize() and Paint uses it in the 0 to 255 range.
	 */
	protected void dispatchDraw(Canvas canvas) {
		if(shakingMode){
			if(titleRect!=null){
				Paint paint=new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.BLACK);
				paint.setAlpha(AppConfig.pageSize());
				canvas.drawRoundRect(titleRect, cornerRadius, cornerRadius, paint);
			}
			
		}
		super.dispatchDraw(canvas);
	}
	/**
	 * Looks only at the focused page, comparing its item count with its cellCount; other pages are
	 * not considered.
	 */
	public boolean isFull() {
		return getFocusPage().getItemCount() >= getFocusPage().cellCount;
	}
	public void unfocusPages() {
		pageContainer.releasePageItems();
	}

	public BaseWidget getFirstItem() {
		return pageContainer.getFirstItem();
	}

	public CellPage getFocusPage() {
		if (pageContainer == null)
			return null;
		return pageContainer.getFocusPage();
	}
	public FolderInfo getFolderInfo() {
		return folderInfo;
	}
	public int getFolderPostion() {
		return folderInfo.position;
	}
	public int getInsertablePosition() {
		return pageContainer.getInsertablePosition();
	}
	public int getItemCount() {
		return pageContainer.getItemCount();
	}
	/**
	 * Shifts the container's rectangle by this view's left and top into the parent's coordinates.
	 */
	public Rect getLastCellRect() {
		Rect rect = pageContainer.getLastCellRect();
		return new Rect(rect.left + getLeft(), rect.top + getTop(),
				rect.right + getLeft(), rect.bottom + getTop());
	}
	/**
	 * Same shift as getLastCellRect, minus topOffset vertically: top 100, getTop 20 and topOffset
	 * 30 give 90. A null from the container is returned as is.
	 */
	public Rect getVacantRect() {
		Rect vacantRect = pageContainer.getVacantRect();
		if (vacantRect == null)
			return vacantRect;
		return new Rect(vacantRect.left + getLeft(), vacantRect.top
				+ getTop()-topOffset, vacantRect.right + getLeft(), vacantRect.bottom
				+ getTop()-topOffset);
	}

	/**
	 * The child views exist only after this runs initViews, so this view has to be created through
	 * layout inflation.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * layoutFolder depends on this view's width and height, so it is recomputed whenever they
	 * change.
	 */
	@Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutFolder();
    }

	/**
	 * Items with a non-negative page and position go onto that page, creating pages up to it; the
	 * others are taken out of the list first and then re-added by addItem, which appends them to
	 * the list again. Example: items at (0,2), (-1,-1) and (1,0) create pages 0 and 1, then the
	 * middle item is added to page 1.
	 */
	public void setFolderInfo(FolderInfo folderInfo) {
		this.folderInfo = folderInfo;
		ArrayList<AppItem> unplaced = new ArrayList<AppItem>();
		for (AppItem item : this.folderInfo.items) {
			if (item.page < 0 || item.position < 0) {
				unplaced.add(item);
				continue;
			}
			CellPage page = ensurePage(item.page);
			page.addAppItem(item);
		}
		this.folderInfo.items.removeAll(unplaced);
		for (AppItem item : unplaced) {
			addItem(item);
		}
		pageContainer.resetPages();
		if(nameEditor!=null){
			nameEditor.setText(this.folderInfo.title);
		}
	}
	/**
	 * Null checks let this run before initViews, which applies the flag to the controls itself;
	 * invalidate makes dispatchDraw add or drop the title backdrop.
	 */
	public void setShakingMode(boolean mode){
		this.shakingMode=mode;
		if(pageContainer!=null)
			pageContainer.setShakingMode(mode);
		if(mode){
			if(clearButton!=null)
				clearButton.setVisibility(View.VISIBLE);
			if(nameEditor!=null)
				nameEditor.setEnabled(true);
		}else{
			if(clearButton!=null)
				clearButton.setVisibility(View.INVISIBLE);
			if(nameEditor!=null)
				nameEditor.setEnabled(false);
		}
		invalidate();
	}
	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}
	

}
