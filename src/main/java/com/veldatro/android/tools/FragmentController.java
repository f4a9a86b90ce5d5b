package com.veldatro.android.tools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.PageController;

/**
 * Base of every fragment: it inflates the layout that onDoCreateViewWithId names, sets it up in
 * onCreate, then shows its data: onQuery loads it in the background and onShow puts it on screen
 * on the UI thread, and again whenever show() is called. Failures of the three hooks go to
 * Exceptions.handle.
 */
public abstract class FragmentController extends Fragment {
	public UiQuery ui;
	public FragmentActivity activity;
	public PageController pageController;
	protected int startUpTab;
	private boolean mainFragment;

	/**
	 * The framework recreates fragments through this constructor. pageController is then null.
	 */
	public FragmentController() {
		this(null, null);
	}

	/** The panel is the page's base view that the fragment is shown in; it is not kept. */
	public FragmentController(PageController pageController, View panel) {
		this.pageController = pageController;
	}

	/** The layout of this fragment. */
	protected abstract int onDoCreateViewWithId();

	/** Sets the views up, once, after they are inflated. */
	protected abstract void onCreate() throws Exception;

	/** Loads the data, off the UI thread. */
	protected abstract void onQuery() throws Exception;

	/** Shows the loaded data, on the UI thread. */
	protected abstract void onShow() throws Exception;

	/**
	 * Fragments with nothing to load return false, and load() then shows them at once.
	 */
	protected boolean isQueryNeeded() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity and ui are null until the view is first created.
		activity = getActivity();
		View view = inflater.inflate(onDoCreateViewWithId(), container, false);
		ui = new UiQuery(view);
		ui.setActivity(activity);
		try {
			// A failed onCreate still loads the data and returns the view.
			onCreate();
		} catch (Exception e) {
			Exceptions.handle(e);
		}
		load();
		return view;
	}

	/**
	 * Loads the data in the background, then shows it. Loads run one after another, as the app's
	 * other tasks do, since Cache is not synchronized.
	 */
	private void load() {
		if (!isQueryNeeded()) {
			show();
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					onQuery();
					// false keeps onShow from running on data that failed to load.
					return true;
				} catch (Exception e) {
					Exceptions.handle(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean loaded) {
				// A fragment removed while it loaded shows nothing.
				if (loaded && ui != null && isAdded()) {
					show();
				}
			}
		}.execute();
	}

	/** Shows the data again, as it is now. */
	public void show() {
		try {
			onShow();
		} catch (Exception e) {
			Exceptions.handle(e);
		}
	}

	public PageController getPage() {
		return pageController;
	}

	public void setStartUpTab(int tab) {
		// Subclasses read this when they make their views, so it can be set before the views
		// exist.
		startUpTab = tab;
	}

	/** Shows one of the fragment's tabs; fragments with tabs override it. */
	public void setSelectedTab(int tab) {
	}

	public boolean isMainFragment() {
		return mainFragment;
	}

	public void setMainFragment(boolean mainFragment) {
		this.mainFragment = mainFragment;
	}

	public boolean isStationInfoFragment() {
		// The check uses instanceof, so subclasses of StationInfoFragment count too.
		return this instanceof com.veldatro.android.ndr.fragments.StationInfoFragment;
	}

	/** The fragment's page became the current one. */
	public void onGainFocus() {
	}

	/** The fragment's page is no longer the current one. */
	public void onLostFocus() {
	}
}
