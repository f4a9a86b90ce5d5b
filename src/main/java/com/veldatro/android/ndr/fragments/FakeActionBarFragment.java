/*
 * Runs a custom action bar that highlights the selected navigation button and shows the current
 * station's logo and colour. Button clicks and onShow both call clearSelection and then highlight
 * one id. Page changes swap the header logo and line colour using App.stations. No query is
 * needed. Subclasses extend onCreate and clearSelection with their extra buttons.
 */
package com.veldatro.android.ndr.fragments;

import android.view.View;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.NDRTabsView;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.Station;
import com.veldatro.android.tools.FragmentController;

public class FakeActionBarFragment extends FragmentController implements NDRTabsView.OnPageSelectedListener {

    private Station currentStation;

    @Override
    protected int onDoCreateViewWithId() {
        return R.layout.layout_actionbar;
    }

    @Override
    protected void onCreate() throws Exception {
        // Handlers are bound by method name given as a string, so renaming actionBarClicked also
        // requires changing these strings.
        ui.id(R.id.ondemand).clicked(this, "actionBarClicked");
        ui.id(R.id.news).clicked(this, "actionBarClicked");
        ui.id(R.id.myradio).clicked(this, "actionBarClicked");
    }

    @Override
    protected boolean isQueryNeeded() {
        return false;
    }

    @Override
    protected void onQuery() throws Exception {

    }

    @Override
    protected void onShow() throws Exception {
        NDR ndr = (NDR) activity;
        // Restores the highlight and station header from the activity's current view id and page
        // number.
        setupActionBar(ndr.currentTabletView, ndr.getCurrentPageNumber());
    }

    public void actionBarClicked(View v) {
        NDR ndr = (NDR) activity;
        ndr.changeView(v.getId());
        clearSelection();
        ui.id(v.getId()).setFakeActionBarImageSelected(true);
    }

    public void setupActionBar(int selectedId, int pageNumber) {
        clearSelection();
        // The selected id may belong to a button this layout lacks, so it is highlighted only if
        // present.
        if (ui.id(selectedId).isExist()) {
            ui.id(selectedId).setFakeActionBarImageSelected(true);
        }
        onPageSelected(PageController.getPageNmber(pageNumber));
    }

    protected void clearSelection() {
        ui.id(R.id.ondemand).setFakeActionBarImageSelected(false);
        ui.id(R.id.news).setFakeActionBarImageSelected(false);
        ui.id(R.id.myradio).setFakeActionBarImageSelected(false);
    }

    @Override
    public void onPageSelected(int pageNumber) {
        ((NDR) activity).onPageChanged();
        // The page number indexes App.stations directly.
        currentStation = App.stations.get(pageNumber);
        ui.id(R.id.home_icon).image(currentStation.getHeaderLogo());
        ui.id(R.id.home_line).backgroundColor(currentStation.getMainColor());
    }
}
