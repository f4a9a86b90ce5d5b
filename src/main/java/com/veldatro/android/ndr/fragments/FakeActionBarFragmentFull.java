/*
 * Action bar variant with an extra radiolive button and a visible "more" button that opens the
 * main menu as a popup; choosing a menu item clears the highlight and switches the activity's
 * view.
 */
package com.veldatro.android.ndr.fragments;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.NDRTabsView;
import com.veldatro.android.ndr.R;

public class FakeActionBarFragmentFull extends FakeActionBarFragment implements
        PopupMenu.OnMenuItemClickListener, NDRTabsView.OnPageSelectedListener {

    @Override
    protected void onCreate() throws Exception {
        // Its own buttons are bound before the base class binds the shared three.
        ui.id(R.id.radiolive).clicked(this, "actionBarClicked");
        ui.id(R.id.more).clicked(this, "showMenuPopup");
        super.onCreate();
    }

    @Override
    protected void onShow() throws Exception {
        // The more button is made visible before the base class restores the highlight and header.
        ui.id(R.id.more).visible();
        super.onShow();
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
        // Returns true to mark the item handled; no button stays highlighted, because a menu item
        // was chosen instead.
        clearSelection();
        ((NDR) activity).changeView(item.getItemId());
        return true;
    }

    @Override
    protected void clearSelection() {
        // Adds radiolive to the buttons the base class clears.
        ui.id(R.id.radiolive).setFakeActionBarImageSelected(false);
        super.clearSelection();
    }
}
