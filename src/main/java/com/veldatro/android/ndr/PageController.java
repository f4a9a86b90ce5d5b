/*
 * Abstract pager adapter that makes a few station pages behave like an endless strip: getCount
 * reports Integer.MAX_VALUE and each position folds back to a page by modulo the station count.
 * instantiateItem builds a base layout through setupPage, which inserts fresh alpha and beta
 * fragment containers with page-specific ids, records a Page in the queue and hands the view to
 * the subclass. Fragment adds and removes all go into one shared transaction, which finishUpdate
 * or commitPageChanges commits and runs at once. destroyItem removes the view and the fragments
 * found in that page's two containers.
 */
package com.veldatro.android.ndr;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veldatro.android.ndr.models.Page;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.Log;
import com.veldatro.android.tools.LogSource;
import com.veldatro.android.tools.Queue;
import com.veldatro.android.tools.UiQuery;

import java.util.Iterator;

/**
 * PageController
 */
public abstract class PageController extends PagerAdapter implements LogSource {
	/**
	 * Start point so the pager can also move backwards from page 0; getPosition(2) is 10002, which
	 * folds back to page 2 only when 10000 is a multiple of the station count.
	 */
	private final static int    OFFSET = 10000;

	public static int getPosition(int page){
		return OFFSET + page;
	}
	
	/**
	 * Returns -1 with no stations so the modulo never divides by zero; otherwise, for non-negative
	 * positions, the result is in 0 to NUM_STATIONS-1.
	 */
	public static int  getPageNmber(int position){
		return (App.NUM_STATIONS==0) ? -1 : (position % App.NUM_STATIONS);
	}
	
	/**
	 * Set by the first setupPage and never cleared, so addFragment sets up a page only when none
	 * has been set up yet.
	 */
	private boolean isSetup = false;
	/**
	 * Becomes true once any inflated page contains a player view, and stays true.
	 */
	public boolean  hasPlayerControlls = false;
	/**
	 * Container ids indexed by page number, so the page must be 0 to 9 for these lookups.
	 */
	protected int[] container_ids_alpha = new int[] { 
										R.id.container_1_alpha, 
										R.id.container_2_alpha,
										R.id.container_3_alpha, 
										R.id.container_4_alpha,
										R.id.container_5_alpha, 
										R.id.container_6_alpha,
										R.id.container_7_alpha, 
										R.id.container_8_alpha,
										R.id.container_9_alpha, 
										R.id.container_10_alpha
	};

	protected int[] container_ids_beta = new int[] { 
										R.id.container_1_beta, 
										R.id.container_2_beta,
										R.id.container_3_beta, 
										R.id.container_4_beta,
										R.id.container_5_beta, 
										R.id.container_6_beta,
										R.id.container_7_beta, 
										R.id.container_8_beta,
										R.id.container_9_beta, 
										R.id.container_10_beta 
	};

	/**
	 * These hold only the page most recently set up; each setupPage call replaces them.
	 */
	protected LinearLayout fragment_container_beta, fragment_container_alpha ;
	protected LinearLayout beta;
	protected LinearLayout alpha;
	protected  FragmentManager mFragmentManager =null;
	/**
	 * Open transaction shared by every add and remove until finishUpdate commits it; null means
	 * nothing is pending.
	 */
	protected FragmentTransaction mCurTransaction = null;
	protected transient NDR     ndr = null;

	/**
	 * Page number of the last setupPage call, shown in the log source name.
	 */
	public int index = -1;
	

	public PageController(FragmentActivity fragmentActivity) {
		Log.debug(this,"create");
		ndr = (NDR)fragmentActivity;
		mFragmentManager = fragmentActivity.getSupportFragmentManager();
		currentPages = new Queue<Page>(3,this);
	}

	@Override
	protected void finalize() throws Throwable {
		Log.debug(this,"finalize");
		super.finalize();
	}



	@Override
	public void startUpdate(ViewGroup container) {
		Log.verbose(this,"startUpdate");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Positions 0 and 1 get no page, and the null result makes destroyItem skip them later.
		if (position <= 1)
			return null;

		int page =  getPageNmber(position);
	
		Log.debug(this,"instantiateItem","Position=%d, Page=%d",position,page);

		View view = (View) setupPage(container,page,position);
			
		return onInstantiateItem(container,
								 view, 
								 page, 
								 position
				);
	}
	

	protected abstract Object onInstantiateItem(ViewGroup container, 
			View view, 
			int page, 
			int position
			);
	
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object == null)
			return;
		int   page = getPageNmber(position);;
		Log.debug(this,"destroyItem","Position=%d, Page=%d",position,page,container);	
		((ViewPager)container).removeView((View) object);
		removeFragmentFromAlpha(page);
		removeFragmentFromBeta (page);
	}


	@Override
	public void finishUpdate(ViewGroup container) {
		Log.verbose(this,"finishUpdate");
		if (mCurTransaction != null) {
			// The transaction is committed even after the activity has saved its state, and
			// executePendingTransactions then applies it immediately. The field is cleared in
			// between so the next add or remove opens a new transaction.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public int getCount() {
		// A near-unbounded count means swiping never reaches an end; getRealCount gives the actual
		// number of stations.
		return Integer.MAX_VALUE;
	}


	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and recreate every item whenever the data set is
		// reported as changed.
		return POSITION_NONE;
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Compares by identity, so this matches only when onInstantiateItem returns the page view
		// itself.
		boolean equals = view == (View) object;
		Log.verbose(this,"isViewFromObject","%s, %s: %s",view,object,equals);	
		return equals;	
	}



	
	public Object setupPage(ViewGroup container,int page,int position) {
		Log.debug(this,"setupPage","Page=%d",page);
		index=page;
		View view = ndr.getLayoutInflater().inflate(R.layout.layout_base, null);
		
		Page entryQueue = new Page(view,page,position,ndr);
		// The flag tells the queue whether this position is lower than the previous one;
		// lastPosition starts at 0 and real positions are at least 2, so the first call passes
		// false.
		currentPages.put(entryQueue,(position < lastPosition));
		
		lastPosition = position;
		
		UiQuery ui = new UiQuery(view);

		// Only layouts that contain a player view get their controls refreshed.
		if (ui.id(R.id.player).isExist()){	
			hasPlayerControlls=true;
			ndr.playerControl.update(ui,false);
		}
			
		fragment_container_alpha = new LinearLayout(ndr);
		fragment_container_alpha.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// This page-specific id is the container that addFragmentToAlpha targets and that
		// removeFragmentFromAlpha searches.
		fragment_container_alpha.setId(container_ids_alpha[page]);
		fragment_container_alpha.setTag("fragment_container_alpha");

		alpha = (LinearLayout) view.findViewById(R.id.alpha);
		// Clearing first leaves the new container as the only child at index 0.
		alpha.removeAllViews();
		alpha.addView(fragment_container_alpha, 0);

		fragment_container_beta = new LinearLayout(ndr);
		fragment_container_beta.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		fragment_container_beta.setId(container_ids_beta[page]);
		fragment_container_beta.setTag("fragment_container_beta");

		beta = (LinearLayout) view.findViewById(R.id.beta);
		beta.removeAllViews();
		beta.addView(fragment_container_beta, 0);
		isSetup = true;	

		return view;
	}




	
	
	private void addFragment(ViewGroup container, int page, int position, int layoutId, FragmentController f) {
		Log.debug(this,"addFragment","%s(%d)",f.getClass().getSimpleName(),layoutId);
		// Sets up a page here only if no page has been set up at all.
		if (!isSetup) {
			setupPage(container,page, position);
		}

		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		
		// Records the fragment on the queued Page for this position, if one exists, before queuing
		// the add.
		if (getCurrentPage(position)!=null)
			getCurrentPage(position).addFragment(f);
		mCurTransaction.add(layoutId, f);
	}

	

	protected void addFragmentToAlpha(ViewGroup container, int page, int position, FragmentController f) {
		addFragment(container,page, position, container_ids_alpha[page], f);
	}
	
	protected void addFragmentToBeta(ViewGroup container, int page, int position, FragmentController f) {
		addFragment(container, page,position, container_ids_beta[page], f);
	}
	


	
	/**
	 * A null argument is ignored, so removeFragment(int) can pass on a lookup that found nothing.
	 */
	public void removeFragment(Fragment f) {
		if (f == null) 
			return;
	
		Log.debug(this,"removeFragment","%s(%d)",f.getClass().getSimpleName(),f.getId());
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		mCurTransaction.remove(f);	
	}
	

	
	private void removeFragment(int layoutId) {
		// Finds the fragment placed in the container with this id, which identifies one page and
		// side.
		Fragment f = mFragmentManager.findFragmentById(layoutId);
		removeFragment(f);
	}
	
	private void removeFragmentFromAlpha(int page) {
		removeFragment(container_ids_alpha[page]);
	}
	
	private void removeFragmentFromBeta(int page) {
		removeFragment(container_ids_beta[page]);
	}

	
		@Override
	public Parcelable saveState() {
		Log.debug(this,"saveState");
		// No state is saved and restoreState ignores its input, so pages are rebuilt rather than
		// restored.
		return null;
	}
	
	
    public void commitPageChanges() {
    	// finishUpdate does not use its container, so null works here to flush queued fragment
    	// changes outside a pager update.
    	finishUpdate(null);
    }
    


	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		Log.debug(this,"restoreState");
	}
	

	@Override
	public String getLogSourceName() {
		return String.format("%s(%d)", getClass().getSimpleName(),index);
	}

	public int getRealCount() {
		return App.NUM_STATIONS;
	}
	
	private int lastPosition;
	
	public Queue<Page> currentPages;

	
	/**
	 * Scans the queue for the Page at the pager position the activity reports; returns null when
	 * that page is not queued.
	 */
	public Page getCurrentPage() {
		Iterator<Page> it = currentPages.iterator();
		while (it.hasNext()) {
			Page entryQueue = it.next();
		
			if (entryQueue.getPositionInViewPager()==ndr.getViewPagerPosition()) {
					return entryQueue;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as above, matched against the given position; addFragment relies on the null
	 * result when the position is not queued.
	 */
	public Page getCurrentPage(int viewPagerPostion) {
		Iterator<Page> it = currentPages.iterator();
		while (it.hasNext()) {
			Page entryQueue = it.next();
			if (entryQueue.getPositionInViewPager()==viewPagerPostion) {
				 return entryQueue;
			}
		}
		return null;
	}
	
}
