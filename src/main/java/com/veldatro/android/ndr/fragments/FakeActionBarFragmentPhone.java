/*
 * Phone action bar variant that adds the radiolive button to the base class's click binding and to
 * clearSelection, so it takes part in highlighting.
 */
package com.veldatro.android.ndr.fragments;

import com.veldatro.android.ndr.NDRTabsView;
import com.veldatro.android.ndr.R;

public class FakeActionBarFragmentPhone extends FakeActionBarFragment implements
        NDRTabsView.OnPageSelectedListener {

    @Override
    protected void onCreate() throws Exception {
        ui.id(R.id.radiolive).clicked(this, "actionBarClicked");
        super.onCreate();
    }

    @Override
    protected void clearSelection() {
        ui.id(R.id.radiolive).setFakeActionBarImageSelected(false);
        super.clearSelection();
    }

}
