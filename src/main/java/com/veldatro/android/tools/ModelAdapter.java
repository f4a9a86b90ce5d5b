package com.veldatro.android.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * When itemsPerView is greater than 0, each row shows that many models and the trailing slots are
 * padded with null.
 */
public abstract class ModelAdapter<T> extends BaseAdapter {

    protected List<T> models;

    private LayoutInflater layoutInflater;
    
    private int layoutId;

    private int itemsPerView;

    public ModelAdapter(Context context, int viewId, List<T> models) {
    	this.layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.layoutId = viewId;
    	setModelList(models);
    }

    public ModelAdapter(Context context, int viewId, List<T> models, int itemsPerView) {
        this.layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = viewId;
        this.itemsPerView = itemsPerView;
        setModelList(models);
    }

    public ModelAdapter(List<T> models){
    	setModelList(models);
    }
    
    private void setModelList(List<T> models){
    	this.models = models;
    }
    
    public void changeModelList(List<T> newModels) {
    	setModelList(newModels);
    	notifyDataSetChanged();
    }

    public List<T> getModelList() {
    	return this.models;
    }

    @Override
    public int getCount() {
    	int count;

    	if (this.models == null) {
    		count = 0;
    	} else if (this.itemsPerView != 0) {
    		// This is a ceiling division. Example: 7 models at 3 per view gives 9 / 3 = 3 rows.
    		count = ((this.models.size() + this.itemsPerView - 1) / this.itemsPerView) * this.itemsPerView;
    		count /= this.itemsPerView;
    	} else {
    		count = this.models.size();
    	}

    	return count;
    }

    @Override
    public Object getItem(int position) {
        return this.models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the model's class hash, so all models of the same class share an id.
        return position >= this.models.size() ? 0 : this.models.get(position).getClass().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // All models of one class share an id, so the ids name no row.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// In grouped mode position is a row index and this lookup uses the wrong index. It also
    	// throws once position is at or beyond the number of models.
    	T model = this.models.get(position);
    
    	if (convertView == null)
    	{
    		convertView = createView(convertView, parent);
    	}

    	UiQuery ui = (UiQuery)convertView.getTag();

    	if (this.itemsPerView != 0) {
    	    int firstIndex = position * this.itemsPerView;

    	    List<T> modelsForView = new ArrayList<T>();

    	    for (int j = 0; j < this.itemsPerView; j++) {
    	        if (firstIndex + j < this.models.size()) {
    	            modelsForView.add(this.models.get(firstIndex + j));
    	        } else {
                    modelsForView.add(null);
    	        }
    	    }
    	    
    	    fillView(firstIndex, modelsForView, convertView, ui);
    	} else {
    	    fillView(position, model, convertView, ui);
    	}

        return convertView;
    }

    public boolean add(T object) {
    	boolean res = this.models.add(object);
    	notifyDataSetChanged();

        return res;
    }

    /**
     * Without an inflater or layout it returns the given null. The tag holds the UiQuery that
     * getView reads back.
     */
    protected View createView(View convertView, ViewGroup parent) {
    	if (this.layoutInflater != null && this.layoutId != 0) {
	    	convertView = this.layoutInflater.inflate(layoutId, parent, false);			            	    
	        convertView.setTag(new UiQuery(convertView));
    	}
    	
    	return convertView;
    }

	/**
	 * This method should be used if more than one element is displayed in a single view,
	 * as defined by itemsPerView. This works in conjunction with the getCount method, 
	 * which will return the number of potentially needed views (size / itemsPerView, rounded up). 
	 * <br>
	 * Example:<br>
	 * If only a ListView is used and one element shall be displayed in one row, 
	 * this method does not need to be implemented and it's not necessary to call the base
	 * class method.
	 */
	protected void fillView(int firstIndex,List<T> modelsForView, View convertView, UiQuery ui) {
        // optional implemented by subclasses
    }

    protected abstract void fillView(int index, T model, View convertView, UiQuery ui);
}
