/*
 * Draws a horizontal strip of tab views that follows a ViewPager whose pages repeat, and maps each
 * pager index to a tab by taking it modulo App.NUM_STATIONS. For the current tab,
 * calculateNewPositions gives each tab three x-offsets: where it rests, where it goes when the
 * pager moves to the previous page, and where it goes when it moves to the next page. When the
 * current tab is near either end, tabs from the other end fill the empty slots, and
 * preventFromOverlapping then pushes neighbours apart. While the pager scrolls, onPageScrolled
 * blends each tab between its resting offset and the target for that direction, and onLayout
 * places the children there. Touches on the strip become a fake drag of the pager, and tabs are
 * built only once both a TabsAdapter and a pager are set.
 */
package com.veldatro.android.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.astuetz.viewpager.extensions.SwipeyTab;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;

import java.util.ArrayList;

public class EndlessSwipeyTabsView extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {
	private static final String TAG = "com.astuetz.viewpager.extensions";

	/**
	 * Given in dp and multiplied by the screen density to get the fading-edge length in pixels;
	 * for example, a density of 2 gives 40 px.
	 */
	private static final int SHADOW_WIDTH = 20;

	private TabsAdapter mAdapter;
	private ViewPager mPager;
	private ArrayList<TabPosition> mPositions = new ArrayList<TabPosition>();
	/**
	 * mPosition is the current tab index after wrapping. mHighlightOffset is a fifth of the width:
	 * the distance from the centre within which a tab gets a nonzero highlight. oldX is the
	 * pager's scroll x at its last scroll-state change.
	 */
	private int mTabsCount = 0, mWidth = 0, mCenter = 0, mPosition, mHighlightOffset = 0, oldX = 0;
	/**
	 * Stays -1 until the first size change, then keeps that first width; tabs parked off-screen
	 * sit this far beyond either edge.
	 */
	private int mOutsideOffset = -1;
	/**
	 * Holds the previous raw touch x, so that each move can be turned into a delta for the fake
	 * drag.
	 */
	private float mDragX = 0f;

	public EndlessSwipeyTabsView(Context context) {
		this(context, null);
	}

	public EndlessSwipeyTabsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EndlessSwipeyTabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalFadingEdgeEnabled(true);
		float density = getResources().getDisplayMetrics().density;
		setFadingEdgeLength((int) (SHADOW_WIDTH * density));

		setWillNotDraw(false);
		setOnTouchListener(this);
	}

	@Override
	protected float getLeftFadingEdgeStrength() {
		return 1.0f;
	}

	@Override
	protected float getRightFadingEdgeStrength() {
		return 1.0f;
	}

	/**
	 * Rebuilds the tabs and snaps them to their resting offsets; it does nothing until both a
	 * pager and an adapter are present.
	 */
	public void notifyDatasetChanged() {
		if (mPager == null || mAdapter == null)
			return;

		initTabs();
		calculateNewPositions(true);
	}

	public void setAdapter(TabsAdapter adapter) {
		mAdapter = adapter;

		// Without a pager the adapter is only stored, and setViewPager builds the tabs later.
		if (mPager == null)
			return;

		if (mAdapter != null)
			initTabs();
	}

	public void setViewPager(ViewPager pager) {
		// Setting the same pager again returns early, so the tabs are not rebuilt.
		if (pager == mPager)
			return;

		mPager = pager;
		mPager.setOnPageChangeListener(this);

		if (mPager == null || mAdapter == null)
			return;

		initTabs();
	}

	private void initTabs() {
		// Existing children and positions are cleared first, so rebuilding never stacks duplicate
		// tabs.
		removeAllViews();
		mPositions.clear();

		if (mAdapter == null || mPager == null)
			return;
			
		// The tab count comes from the pager's adapter, cast to PageController, through
		// getRealCount; it does not come from the TabsAdapter. Each index gets one TabPosition.
		for (int i = 0; i < ((PageController)mPager.getAdapter()).getRealCount(); i++) {
			addTab(mAdapter.getView(i), i);
			mPositions.add(new TabPosition());
		}

		// Taken from the child count, because addTab adds nothing for a null view.
		mTabsCount = getChildCount();

		mPosition = getRealPosition(mPager.getCurrentItem());
	}

	public void addTab(View tab, final int index) {
		if (tab == null)
			return;
			
		addView(tab);
		tab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				final int currentIndex = getRealPosition(mPager.getCurrentItem());
				
				// Adjacent tabs move the pager one page toward them.
				if (index == currentIndex + 1) {										
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);					
				} else if (index == currentIndex - 1) {
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				} else if (index > currentIndex + 1) {					
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				} else if (index < currentIndex - 1) {					
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
			}
		});
		// Tabs also route their touches to onTouch, so dragging on a tab drags the pager.
		tab.setOnTouchListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		if (mOutsideOffset < 0) {
			mOutsideOffset = w;
		}

		mWidth = w;
		mCenter = w / 2;
		// For example, a width of 500 gives a 250 px centre and a 100 px highlight radius.
		mHighlightOffset = w / 5;

		calculateNewPositions(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxHeight = 0;
		// AT_MOST with the strip's own size keeps each tab no larger than the strip; measured
		// sizes are cached in mPositions for onLayout.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);

		for (int i = 0; i < mTabsCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
				mPositions.get(i).width = child.getMeasuredWidth();
				mPositions.get(i).height = child.getMeasuredHeight();
				maxHeight = Math.max(maxHeight, mPositions.get(i).height);
			}
		}

		// The width resolves to the parent's size only under an EXACTLY spec, and to 0 otherwise;
		// the height is the tallest visible tab plus vertical padding.
		setMeasuredDimension(resolveSize(0, widthMeasureSpec),
				resolveSize(getPaddingTop() + maxHeight + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int paddingTop = getPaddingTop();

		for (int i = 0; i < mTabsCount; i++) {
			View child = getChildAt(i);
			TabPosition position = mPositions.get(i);

			if (child instanceof SwipeyTab) {
				int center = (mPositions.get(i).currentPos) + (child.getMeasuredWidth() / 2);
				int diff = Math.abs(mCenter - center);
				// Highlight falls off linearly with distance from the centre; with an offset of
				// 100, a distance of 30 gives 70 percent, and a distance above 100 gives 0.
				int p = diff * 100 / mHighlightOffset;
				p = (diff <= mHighlightOffset) ? 100 - p : 0;

				((SwipeyTab) child).setHighlightPercentage(p);
			}

			// Each child is placed at its blended currentPos and given the size measured in
			// onMeasure.
			child.layout(position.currentPos, paddingTop, position.currentPos + position.width, position.height
					+ paddingTop);
		}
	}

	/**
	 * Recomputes every tab's three offsets from mPosition; with setCurrent, currentPos snaps to
	 * the resting offset.
	 */
	private void calculateNewPositions(boolean setCurrent) {
		if (mTabsCount == 0)
			return;

		int currentItem = mPosition;
		
		//
		// Default alignment relative to the current tab
		//
		for (int i = 0; i < mTabsCount; i++) {
			// Tabs more than two away stay off-screen in both directions; the tab exactly two away
			// starts off-screen but slides into the edge slot when the pager moves toward it.
			if (i < currentItem - 2) {
				alignLeftOutside(i, false);
			} else if (i == currentItem - 2) {
				alignLeftOutside(i, true);
			} else if (i == currentItem - 1) {
				alignLeft(i);
			} else if (i == currentItem) {
				alignCenter(i);
			} else if (i == currentItem + 1) {
				alignRight(i);
			} else if (i == currentItem + 2) {
				alignRightOutside(i, true);
			} else if (i > currentItem + 2) {
				alignRightOutside(i, false);
			}
		}

		//
		// Wrap-around: current tab near the start, the last tabs go to the left
		//

		if (currentItem == 0) {
			alignLeftOutside(mTabsCount - 2, true);
			alignLeft(mTabsCount - 1);
		}

		else if (currentItem == 1) {
			alignLeftOutside(mTabsCount - 1, true);
		}

		//
		// Wrap-around: current tab near the end, the first tabs go to the right
		//

		else if (currentItem == mTabsCount - 1) {
			alignRight(0);
			alignRightOutside(1, true);
		}

		else if (currentItem == mTabsCount - 2) {
			alignRightOutside(0, true);
		}

		// Runs after all slots are set, because it compares neighbouring offsets.
		preventFromOverlapping();

		if (setCurrent) {
			for (TabPosition p : mPositions) {
				p.currentPos = p.oldPos;
			}
		}
	}

	private int leftOutside(int position) {
		View child = getChildAt(getRealPosition(position));
		int childWidth = child.getMeasuredWidth();

		// The tab sits entirely left of x = 0, plus mOutsideOffset further.
		return (childWidth * (-1)) - mOutsideOffset;
	}

	private int left(int position) {
		View child = getChildAt(getRealPosition(position));
		// The left padding is shifted past the edge, so the tab's content lines up with x = 0.
		int newPos = (0) - child.getPaddingLeft();

		return newPos;
	}

	private int center(int position) {
		View child = getChildAt(getRealPosition(position));
		int childWidth = child.getMeasuredWidth();

		return (mWidth / 2) - (childWidth / 2);
	}

	private int right(int position) {
		View child = getChildAt(getRealPosition(position));
		int childWidth = child.getMeasuredWidth();

		// Mirror of left(): the tab is right-aligned, with its right padding allowed past the
		// edge.
		return (mWidth - childWidth) + child.getPaddingRight();
	}

	private int rightOutside(int position) {
		return mWidth + mOutsideOffset;
	}

	private void alignLeftOutside(int position, boolean toLeft) {
		TabPosition p = mPositions.get(getRealPosition(position));

		// The tab rests off-screen left and stays there when moving to the next page; with toLeft
		// it slides into the left slot when moving to the previous page (rightPos).
		p.oldPos = leftOutside(getRealPosition(position));
		p.leftPos = p.oldPos;
		p.rightPos = toLeft ? left(getRealPosition(position)) : p.oldPos;
	}

	private void alignLeft(int position) {
		TabPosition p = mPositions.get(getRealPosition(position));

		p.leftPos = leftOutside(getRealPosition(position));
		p.oldPos = left(getRealPosition(position));
		p.rightPos = center(getRealPosition(position));
	}

	private void alignCenter(int position) {
		TabPosition p = mPositions.get(getRealPosition(position));

		p.leftPos = left(getRealPosition(position));
		p.oldPos = center(getRealPosition(position));
		p.rightPos = right(getRealPosition(position));
	}

	private void alignRight(int position) {
		TabPosition p = mPositions.get(getRealPosition(position));

		p.leftPos = center(getRealPosition(position));
		p.oldPos = right(getRealPosition(position));
		p.rightPos = rightOutside(getRealPosition(position));
	}

	private void alignRightOutside(int position, boolean toRight) {
		TabPosition p = mPositions.get(getRealPosition(position));

		p.oldPos = rightOutside(getRealPosition(position));
		p.rightPos = p.oldPos;
		p.leftPos =  toRight ?  right(getRealPosition(position)) : p.oldPos;
	}

	/**
	 * Gathers the up to five tabs around the current one, with wrap-around, and clamps their
	 * offsets so they do not overlap. For example, with a centre resting at 200, a left tab at -5
	 * and a width of 220 gives 215 >= 200, so it rests at -20.
	 */
	private void preventFromOverlapping() {
		int currentItem = mPosition;

		// A nonnull tab two to the left always comes with a nonnull left tab, and a nonnull tab
		// two to the right with a nonnull right tab, so the dereferences below hold.
		TabPosition tab1LeftOutside = currentItem > 1 ? mPositions.get(currentItem - 2) : null;
		TabPosition tab2Left = currentItem > 0 ? mPositions.get(currentItem - 1) : null;
		TabPosition tab3Center = mPositions.get(currentItem);
		TabPosition tab4Right = currentItem < mTabsCount - 1 ? mPositions.get(currentItem + 1) : null;
		TabPosition tab5RightRight = currentItem < mTabsCount - 2 ? mPositions.get(currentItem + 2) : null;

		//
		// Wrap-around: current tab near the start, the last tabs are on the left
		//

		if (currentItem == 0) {
			tab1LeftOutside = mPositions.get(mTabsCount - 2);
			tab2Left = mPositions.get(mTabsCount - 1);
		}

		else if (currentItem == 1) {
			tab1LeftOutside = mPositions.get(mTabsCount - 1);
		}

		//
		// Wrap-around: current tab near the end, the first tabs are on the right
		//

		else if (currentItem == mTabsCount - 1) {
			tab4Right = mPositions.get(0);
			tab5RightRight = mPositions.get(1);
		}

		else if (currentItem == mTabsCount - 2) {
			tab5RightRight = mPositions.get(0);
		}

		if (tab1LeftOutside != null && tab1LeftOutside.rightPos + tab1LeftOutside.width >= tab2Left.rightPos) {
			tab1LeftOutside.rightPos = tab2Left.rightPos - tab1LeftOutside.width;
		}

		if (tab2Left != null) {
			// Left - Center
			if (tab2Left.oldPos + tab2Left.width >= tab3Center.oldPos) {
				tab2Left.oldPos = tab3Center.oldPos - tab2Left.width;
			}

			if (tab3Center.rightPos <= tab2Left.rightPos + tab2Left.width) {
				tab3Center.rightPos = tab2Left.rightPos + tab2Left.width;
			}
		}

		if (tab4Right != null) {
			// Right - Center
			if (tab4Right.oldPos <= tab3Center.oldPos + tab3Center.width) {
				tab4Right.oldPos = tab3Center.oldPos + tab3Center.width;
			}

			if (tab3Center.leftPos + tab3Center.width >= tab4Right.leftPos) {
				tab3Center.leftPos = tab4Right.leftPos - tab3Center.width;
			}
		}

		if (tab5RightRight != null && tab5RightRight.leftPos <= tab4Right.leftPos + tab4Right.width) {
			tab5RightRight.leftPos = tab4Right.leftPos + tab4Right.width;
		}
	}

	private enum Direction {
		None, Left, Right;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Records the pager's scroll x so onPageScrolled can tell which way it is moving.
		oldX = mPager.getScrollX();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		Direction direction = Direction.None;

		// Adopts a newly reported page once it is no longer fully offset, and resets all offsets
		// for it.
		if (getRealPosition(position) != mPosition && positionOffset < 1f) {
			mPosition = getRealPosition(position);

			calculateNewPositions(true);
		}

		// Pixel scroll of the current page; for example, a 480 px page with a 20 px margin at
		// position 2 gives 1000.
		int currentScrollX = mPosition * (mPager.getWidth() + mPager.getPageMargin());

		if (getScrollRelevantForTabs(mPager.getScrollX(), oldX > mPager.getScrollX()) < currentScrollX){
			direction = Direction.Left;
		} else if (getScrollRelevantForTabs(mPager.getScrollX(), oldX > mPager.getScrollX()) > currentScrollX) {
			direction = Direction.Right;
		}

		float diff = 0f;

		if (direction == Direction.Left) {
			// Going back, the offset counts from the previous page, so the progress toward the
			// target is 1 - offset; for example, an offset of 0.25 gives 0.75.
			diff = 1 - positionOffset;
		} else if (direction == Direction.Right) {
			diff = positionOffset;
		}

		for (int i = 0; i < mTabsCount; i++) {
			TabPosition p = mPositions.get(i);
			float y = p.oldPos;
			float newPos = direction == Direction.Left ? p.rightPos : direction == Direction.Right ? p.leftPos : p.oldPos;

			if (newPos != y) {
				// Linear blend y + diff * (target - y); a resting offset of 100, a target of 300
				// and a diff of 0.75 give 250. Tabs whose target equals their resting offset keep
				// their currentPos.
				p.currentPos = (int) (diff * newPos - diff * y + y);
			}
		}

		// Needed so onLayout moves the children to the new currentPos values.
		requestLayout();
	}
	
	@Override
	public void onPageSelected(int position) {
		calculateNewPositions(true);
	}	

	public void updatePositions() {
		// Resyncs from the pager's current item, for callers that change the pager without
		// triggering its callbacks.
		mPosition = getRealPosition(mPager.getCurrentItem());
		calculateNewPositions(true);
		requestLayout();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		final float touchX = event.getRawX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragX = touchX;
			mPager.beginFakeDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			final float dragDelta = mDragX - touchX;
			// The finger's rightward movement becomes a positive fake-drag distance; mDragX is
			// then advanced, so each move sends only its own delta.
			final float moveX = dragDelta * -1;
			mPager.fakeDragBy(moveX);
			mDragX = touchX;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPager.endFakeDrag();
			break;
		default:
			break;
		}

		// Touches on the strip itself are always consumed. For a tab, the return value comes from
		// this view's inherited onTouchEvent, and only false lets the tab's own handling,
		// including its click, run.
		return v.equals(this) ? true : super.onTouchEvent(event);
	}

	private class TabPosition {
		/**
		 * oldPos is the resting x, leftPos the x after moving to the next page, rightPos the x
		 * after moving to the previous page, and currentPos the x used for layout.
		 */
		public int oldPos, leftPos, rightPos, currentPos;
		public int width, height;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("oldPos: ").append(oldPos).append(", ");
			sb.append("leftPos: ").append(leftPos).append(", ");
			sb.append("rightPos: ").append(rightPos).append(", ");
			sb.append("currentPos: ").append(currentPos);
			return sb.toString();
		}
	}
	
	private int getRealPosition(int position) {
		// Maps a repeating pager index to a tab index; for example, with 5 stations, item 12 gives
		// 2. It returns -1 when there are no stations.
		return App.NUM_STATIONS == 0 ? -1 : position % App.NUM_STATIONS;
	}
	
	private int getScrollRelevantForTabs(int scrollX, boolean isLeftScrolling) {
		// number of stations left/right which change relevance on tabs
		int deltaStations = mPager.getCurrentItem() % App.NUM_STATIONS;
		
		// For example, with 5 stations, current item 12, a 480 px page and a 20 px margin,
		// scrolling back gives delta 2 and 10 relevant pages, so the result is scrollX % 5000; 0
		// or fewer relevant pages give 0.
		int relevantStations = isLeftScrolling ? mPager.getCurrentItem() - deltaStations : mPager.getCurrentItem() + deltaStations;
		
		return relevantStations > 0 ? 
				scrollX % ((mPager.getWidth() * relevantStations) + (mPager.getPageMargin() * relevantStations)) : 0;
	}	
}
