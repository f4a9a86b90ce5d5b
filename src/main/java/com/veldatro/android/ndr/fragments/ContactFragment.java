/*
 * Shows a station's contacts in two stages within one list view. onQuery loads the station's
 * contacts through App.api and keeps the first contact of each type. onShow reads those fields and
 * lists either the types (stage 1) or, once a type is tapped, that type's contacts (stage 2).
 * Tapping a stage 2 row opens an email chooser, places a phone call or opens a link. The stage
 * depends only on whether contactTypeInfos is null, and the back handler registered in onGainFocus
 * clears it to return from stage 2 to stage 1.
 */
package com.veldatro.android.ndr.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.models.Contact;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.ModelAdapter;
import com.veldatro.android.tools.UiQuery;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends FragmentController implements App.OnBackListener {

    /**
     * Read from the "stationId" argument in onCreate; it is 0 when the fragment has no arguments.
     */
    private int stationId;

    /**
     * Every contact of the station as returned by the API; onShow treats null the same as an empty
     * list.
     */
    private List<Contact> contactInfos;
    private ModelAdapter<Contact> contactAdapter;
    /**
     * First contact of each distinct type, in first-seen order; it feeds the stage 1 list.
     */
    private List<Contact> contactTypes;
    /**
     * Contacts of the type chosen in stage 1; null means stage 1 is showing, non-null means stage
     * 2.
     */
    private List<Contact> contactTypeInfos;

    /**
     * Passes a null page controller and base view, the same values newInstance(int) uses.
     */
    public ContactFragment() {
        super(null, null);
    }

    public ContactFragment(PageController pageController, View baseView) {
        super(pageController, baseView);
    }

    /**
     * The station id goes into the argument bundle rather than a field, and onCreate reads it back
     * from getArguments.
     */
    public static ContactFragment newInstance(int stationId, PageController page,
            View baseView) {
        ContactFragment f = new ContactFragment(page, baseView);

        Bundle args = new Bundle();
        args.putInt("stationId", stationId);
        f.setArguments(args);

        return f;
    }

    public static ContactFragment newInstance(int stationId) {
        return newInstance(stationId, null, null);
    }

    @Override
    protected int onDoCreateViewWithId() {
        return R.layout.fragment_contact;
    }

    @Override
    protected void onCreate() throws Exception {
        stationId = getArguments() != null ? getArguments().getInt("stationId") : 0;
    }

    @Override
    public void onGainFocus() {
        // Stores this fragment in the shared static App.backListener, so back presses reach
        // onBackButtonPressed until another listener replaces it.
        App.backListener = this;
    }

    /**
     * Removes repeated types with a nested scan and keeps the first contact of each type: for
     * types Email, Telefon, Email, Twitter it yields the first Email, then Telefon, then Twitter.
     * The switches use bare constants, so getType returns an enum and == compares the constants
     * correctly.
     */
    @Override
    protected void onQuery() throws Exception {
        contactInfos = App.api.getContact(stationId);
        contactTypes = new ArrayList<Contact>();
        if (contactInfos != null) {
            for (Contact ci : contactInfos) {
                boolean found = false;
                for (Contact cti : contactTypes) {
                    if (cti.getType() == ci.getType()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    contactTypes.add(ci);
                }
            }
        }
    }

    @Override
    protected void onShow() throws Exception {
        // The loading indicator is hidden on every render, whatever the outcome.
        ui.id(R.id.list_contact_loading).gone();

        if (contactInfos != null && contactInfos.size() != 0) {
            if (contactTypeInfos == null) {
                // stage 1
                ui.id(R.id.contact_headline).text("Kontakt");
                // Each type row shows a fixed prompt chosen by the contact's type, plus that
                // type's icon.
                contactAdapter = new ModelAdapter<Contact>(activity,
                        R.layout.list_item_contacttype, contactTypes) {
                    @Override
                    protected void fillView(int p, Contact t, View v, UiQuery ui) {
                        switch (t.getType()) {
                            case Email:
                                ui.id(R.id.text).text("Schreiben Sie uns!");
                                break;
                            case Telefon:
                                ui.id(R.id.text).text("Rufen Sie uns an!");
                                break;
                            case StudiVZ:
                                ui.id(R.id.text).text("Besuchen Sie uns auf StudiVZ!");
                                break;
                            case Facebook:
                                ui.id(R.id.text).text("Besuchen Sie uns auf Facebook!");
                                break;
                            case Twitter:
                                ui.id(R.id.text).text("Besuchen Sie uns auf Twitter!");
                                break;
                        }
                        ui.id(R.id.image).image(t.getTypeImageId());
                    }
                };
                ui.id(R.id.list_contact).adapter(contactAdapter);
                // Selecting a type fills contactTypeInfos and calls show() again, which re-enters
                // onShow in stage 2.
                ui.id(R.id.list_contact).itemClicked(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions match contactTypes because the adapter was built on that list.
                        Contact selectedContactType = contactTypes.get(position);

                        // The list is rebuilt on each tap and is never empty, since the selected
                        // type was taken from an element of contactInfos.
                        contactTypeInfos = new ArrayList<Contact>();
                        for (Contact c : contactInfos) {
                            if (c.getType() == selectedContactType.getType()) {
                                contactTypeInfos.add(c);
                            }
                        }
                        show();
                    }

                });
            } else {
                // stage 2
                switch (contactTypeInfos.get(0).getType()) {
                    // All entries share one type, so the first element decides the headline; stage
                    // 1 guarantees that element exists.
                    case Email:
                        ui.id(R.id.contact_headline).text("E-Mail");
                        break;
                    case Telefon:
                        ui.id(R.id.contact_headline).text("Telefon");
                        break;
                    case StudiVZ:
                        ui.id(R.id.contact_headline).text("StudiVZ");
                        break;
                    case Facebook:
                        ui.id(R.id.contact_headline).text("Facebook");
                        break;
                    case Twitter:
                        ui.id(R.id.contact_headline).text("Twitter");
                        break;
                }
                // Stage 2 rows show the text, info and type icon of each contact of the chosen
                // type.
                contactAdapter = new ModelAdapter<Contact>(activity, R.layout.list_item_contact,
                        contactTypeInfos) {
                    @Override
                    protected void fillView(int p, Contact t, View v, UiQuery ui) {
                        ui.id(R.id.text).text(t.getText());
                        ui.id(R.id.info).text(t.getInfo());
                        ui.id(R.id.image).image(t.getTypeImageId());
                    }
                };
                ui.id(R.id.list_contact).adapter(contactAdapter);
                ui.id(R.id.list_contact).itemClicked(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions match contactTypeInfos, the list this adapter was built on.
                        Contact c = contactTypeInfos.get(position);
                        switch (c.getType()) {
                            case Email:
                                // Makes the contact's value the only recipient; EXTRA_EMAIL takes
                                // a String array, and the chooser lets the user pick an app for
                                // the rfc822 type.
                                Intent send = new Intent(Intent.ACTION_SEND);
                                send.setType("message/rfc822");
                                send.putExtra(Intent.EXTRA_EMAIL, new String[] {
                                    c.getValue()
                                });
                                send.putExtra(Intent.EXTRA_SUBJECT, "");
                                send.putExtra(Intent.EXTRA_TEXT, "");
                                startActivity(Intent.createChooser(send, "E-Mail"));
                                break;
                            case Telefon:
                                // Commas in the stored number become hyphens before the tel: URI
                                // is built, e.g. "040,1234" becomes "tel:040-1234"; ACTION_CALL
                                // places the call directly instead of opening the dialer.
                                Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                                        + c.getValue().replace(',', '-')));
                                activity.startActivity(phone);
                                break;
                            // The three social network types share one branch that opens the value
                            // as a URI with ACTION_VIEW.
                            case StudiVZ:
                            case Facebook:
                            case Twitter:
                                Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(c
                                        .getValue()));
                                activity.startActivity(website);
                                break;
                        }
                    }
                });
            }
        } else {
            // Reached when the API returned null or an empty list.
            ui.id(R.id.contacts_empty).visible();
        }
    }

    /**
     * Consumes the back press only in stage 2: it drops back to stage 1 and returns true. In stage
     * 1 it returns false, leaving the press to the caller.
     */
    @Override
    public boolean onBackButtonPressed() {
        if (contactTypeInfos != null) {
            contactTypeInfos = null;
            show();
            return true;
        }
        return false;
    }
}
