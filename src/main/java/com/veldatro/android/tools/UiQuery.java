/*
 * Extends the android-query fluent helper with shortcuts that act on the currently selected view.
 * These include show-or-hide text setters, adapter and selection setters that branch on the view's
 * class, unchecked casts to widget types, a height rescale from an aspect ratio, and cached image
 * downloads that can turn the bitmap into a reflection. Most operations read the inherited view
 * field chosen earlier by id(), so callers select a view first and then chain. The activity field
 * is needed only for inflating layouts and can be supplied later through setActivity.
 */
package com.veldatro.android.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.veldatro.android.ndr.R;
import com.veldatro.android.widgets.ImageTools;
import com.veldatro.android.widgets.Indicator;
import com.veldatro.android.widgets.UnScrollableList;

public class UiQuery extends AbstractAQuery<UiQuery> {

    /**
     * Set only by the Activity-taking constructors or setActivity; layout() returns null while it
     * is absent.
     */
    private Activity activity;
    /**
     * Kept so callers can reach the view this query was built on even after id() has moved the
     * selection.
     */
    private View rootView;

    public UiQuery(View rootView) {
		super(rootView);
		this.rootView = rootView;
	}

    public UiQuery(Activity act) {
        super(act);
        activity = act;
    }
    
    /**
     * Binds the query to the activity while remembering a separate root view that getRootView
     * returns.
     */
    public UiQuery(View rootView, Activity act) {
        super(act);
        this.activity = act;
        this.rootView = rootView;
    }

    /**
     * Inflates layoutId against the window root of the view found by rootViewId, passing false so
     * nothing is attached: the new view gets layout parameters from that root but stays detached.
     * The result is wrapped in a fresh UiQuery rooted at the new view.
     */
    public UiQuery layout(int layoutId, int rootViewId) {
        if (activity == null) return null;

        ViewGroup root = (ViewGroup) id(rootViewId).getView().getRootView();
        View v = activity.getLayoutInflater().inflate(layoutId, root,
                false);

        if (v == null) {
            return null;
        }

        return new UiQuery(v);
    }

	/**
	 * Null or empty text hides the view with GONE so it takes no space. Otherwise the text is set
	 * and the view is made visible again, which matters for a reused view that was hidden earlier.
	 * The selected view must be a TextView.
	 */
	public void textOrGone(String text) {
		if (view != null) {
			if (text == null || text.length() == 0) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/**
	 * Same rule as the String overload, keeping any styled spans.
	 */
	public void textOrGone(Spanned text) {
		if (view != null) {
			if (text == null || text.length() == 0) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}		
	}

	/**
	 * The markup is parsed with Html.fromHtml before display; null or empty input hides the view.
	 */
	public void htmlText(String html) {
        if (view != null) {
            if (html == null || html.length() == 0) {
                view.setVisibility(View.GONE);
            } else {
                ((TextView) view).setText(Html.fromHtml(html));
                view.setVisibility(View.VISIBLE);
            }
        }
	}
	
	/**
	 * Converts density-independent pixels using the selected view's display metrics and rounds to
	 * the nearest pixel, so 10 dip at density 1.5 gives 15. Returns 0 when no view is selected.
	 */
	public int dipToPx(float dipValue) {
		if (view == null) return 0;
		
	    final DisplayMetrics metrics = view.getResources().getDisplayMetrics();
	    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics));
	}
	
	public void selected(boolean selected) {
		if (view != null && view instanceof ImageView) {
            ((ImageView) view).setSelected(selected);
		}
	}

	/**
	 * The identity check skips reinstalling an adapter that is already set, avoiding a needless
	 * rebind.
	 */
	public void adapter(ListAdapter adapter) {
        if (view != null && (view instanceof AdapterView) && (((AdapterView<?>) view).getAdapter() != adapter)) {
            ((AdapterView) view).setAdapter(adapter);
        }
	}
	
	/**
	 * Gallery is checked first so its own setSelection runs; other AdapterView types fall through
	 * to the generic call.
	 */
	public void selection(int position) {
		if (view != null) {
			if (view instanceof Gallery) {
				((Gallery) view).setSelection(position);
			} else 	if (view instanceof AdapterView) {
                ((AdapterView<?>) view).setSelection(position);
			}
		}
	}

    /**
     * A Gallery gets the listener directly and the chain returns here; every other view type goes
     * to the inherited implementation.
     */
    public UiQuery itemClicked(AdapterView.OnItemClickListener listener) {		
		if (view != null && (view instanceof Gallery)) {
			((Gallery) view).setOnItemClickListener(listener);
            return this;
		}
		
		return super.itemClicked(listener);
	}
	
	public Gallery getGallery() {
		// Returns null when no view is selected; otherwise the view must be a Gallery or the cast
		// throws, and the three getters below follow the same rule.
		return view == null ? null : (Gallery) view;
	}
	
	public UnScrollableList getUnScrolableList() {
		return view == null ? null : (UnScrollableList) view;
	}
	
	public Indicator getIndicator() {
		return view == null ? null : (Indicator) view;
	}
	
	public ViewPager getViewPager() {
		return view == null ? null : (ViewPager) view;
	}
	
	public Gallery gallery(int id) {
		return (Gallery) id(id).getView();
	}

	public boolean is(Class<?> c) {
		// True only when a view is selected and is an instance of c, because isInstance returns
		// false for null.
		return c.isInstance(view);
	}

	/**
	 * No check is made here, so a mismatched type surfaces as a ClassCastException at the caller's
	 * assignment.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Object> T as(Class<T> c) {
		return (T) view;
	}
	
	/**
	 * Keeps the measured width and derives a height that preserves the width-to-height ratio, then
	 * writes that height into the layout params. For example, 400 by 300 on a view measured 800
	 * wide gives 600. It must run after measurement, because an unmeasured view reports width 0
	 * and yields height 0.
	 */
	public Rect scaleLike(int width, int height) {
		if (view == null) {
			return null;
		}

		Rect r = new Rect();
		
		r.left = 0;
        r.top = 0;
        r.right = view.getMeasuredWidth();
        r.bottom = (int) (((float)height / (float)width) * (float)view.getMeasuredWidth());
        
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = r.height();
        view.setLayoutParams(lp);
        
        return r;
	}
	
	@SuppressWarnings("deprecation")
	public void background(Bitmap bm) {
		if (view != null) {
			view.setBackgroundDrawable(new BitmapDrawable(bm));
		}
	}
	
	public View getRootView() {
		return rootView;
	}

    /**
     * A null or empty url shows only the placeholder. Otherwise both cache flags pass to the
     * inherited image loader. Without reflection the loader's default display is used; with it, a
     * callback replaces the bitmap with the result of ImageTools.createReflectedImage.
     */
    private UiQuery downloadImage(String url, boolean memCache, boolean fileCache, int placeHolderResID, boolean createReflection) {
        if (StringUtils.isNullOrEmpty(url)) {
            image(placeHolderResID);
        } else{
            if (!createReflection){
                image(url, memCache, fileCache, 0, placeHolderResID, null, 0);
            }
            if (createReflection){
                image(url, memCache, fileCache, 0, placeHolderResID, new BitmapAjaxCallback(){
                @Override
                public void callback(String url, ImageView iv,Bitmap bm, AjaxStatus status){
                    iv.setImageBitmap(ImageTools.createReflectedImage(App.context, bm));
                }
                });
            }
        }

        return this;
    }

    /**
     * Show an image onto image view with caching.
     *
     * @param url
     * @return
     */
    public UiQuery downloadImage(String url) {
        return downloadImage(url, true, true, 0, false);
    }

    /**
     * Show an image onto image view with caching.
     *
     * @param url
     * @param placeHolderResID
     * @return
     * @see #downloadImage(String)
     *
     */
    public UiQuery downloadImage(String url, int placeHolderResID, boolean createReflection) {
        return downloadImage(url, true, true, placeHolderResID, createReflection);
    }

    /**
     * Show an image onto image view with caching.
     *
     * @param url
     * @param createReflection
     * @return
     * @see #downloadImage(String)
     *
     */
    public UiQuery downloadImage(String url, boolean createReflection) {
        return downloadImage(url, true, true, 0, createReflection);
    }

    /**
     * Show an image onto image view with caching.
     *
     * @param url
     * @param placeHolderResID
     * @return
     * @see #downloadImage(String)
     *
     */
    public UiQuery downloadImage(String url, int placeHolderResID) {
        return downloadImage(url, true, true, placeHolderResID, false);
    }

    /**
     * Switches the selected image view between the normal and the selected drawable for the four
     * tab ids; any other id leaves the image unchanged.
     */
    public UiQuery setFakeActionBarImageSelected(boolean selected){
        switch (getView().getId()){
            case R.id.radiolive:
                if (selected)  image(R.drawable.radiolive_selected);
                if (!selected) image(R.drawable.radiolive);
                break;

            case R.id.ondemand:
                if (selected)  image(R.drawable.ondemand_selected);
                if (!selected) image(R.drawable.ondemand);
                break;

            case R.id.news:
                if (selected)  image(R.drawable.news_selected);
                if (!selected) image(R.drawable.news);
                break;

            case R.id.myradio:
                if (selected)  image(R.drawable.myradio_selected);
                if (!selected) image(R.drawable.myradio);
                break;
        }
        return this;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }
}
