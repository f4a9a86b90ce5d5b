/*
 * Tablet action bar variant whose "more" button opens the main menu as a popup; menu choices
 * switch the view only when App.isTablet is set.
 */
package com.veldatro.android.ndr.fragments;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.NDRTabsView;
import com.veldatro.android.ndr.R;

public class FakeActionBarFragmentTablet extends FakeActionBarFragment implements
        PopupMenu.OnMenuItemClickListener, NDRTabsView.OnPageSelectedListener {

    @Override
    protected void onCreate() throws Exception {
        // Unlike the full variant, this one binds no radiolive button and leaves the more button's
        // visibility unchanged.
        ui.id(R.id.more).clicked(this, "showMenuPopup");
        super.onCreate();
    }

    public void showMenuPopup(View v) {
        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // When App.isTablet is false nothing changes and false is returned, so the click is not
        // consumed.
        boolean result = false;
        if (App.isTablet) {
            clearSelection();
            ((NDR) activity).changeView(item.getItemId());
            result = true;
        }
        return result;
    }
}
