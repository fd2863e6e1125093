/*
 * Lists the user's referred shops as a single-choice list and lets the user pick one as the
 * landing shop, or clear it. onCreate scans the singleton EMSUserPreferences for the preference
 * whose scope and name match string resources, collecting shop names, a position-to-id map and the
 * current landing shop name. A row tap calls toggle, which updates landingShopName and the list,
 * then fetches the current user and on success updates the matching preference, or builds a new
 * one, and saves it. The adapter checks the row whose name equals landingShopName, so that one
 * field drives both the display and the saved value.
 */
package com.valrofen.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.login.EMSCurrentUser;
import com.valrofen.android.managers.login.EMSReferredShop;
import com.valrofen.android.managers.login.EMSUserPreference;
import com.valrofen.android.managers.login.EMSUserPreferences;
import com.valrofen.android.managers.login.EMSUserSettings;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMSLandingShopsActivity extends EMPBaseActivity {

    private ListView referredShopListView;
    private List<String> referredShopNames;
    /**
     * Key is the row position in referredShopNames, value is that shop's id.
     */
    private Map<Integer, Long> referredShopIds = new HashMap<Integer, Long>();

    private ItemsAdapter listViewAdapter;

    /**
     * Stays null if no matching preference with referred shops is found; is "" when one is found
     * without a landing shop.
     */
    private String landingShopName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_shops);
        referredShopListView = (ListView)findViewById(R.id.referred_shop_listView);

        EMSUserPreferences prefs = EMSUserPreferences.getInstance();
        referredShopNames = new ArrayList<String>();
        if (null != prefs && prefs.getPreferences() != null && prefs.getPreferences().size() > 0)
        {
            for (EMSUserPreference userPref : prefs.getPreferences())
            {
                // A preference counts only when both its scope and name equal the string
                // resources.
                if (userPref.getScope().equals(getString(R.string.userpref_scope)))
                {
                    if (userPref.getName().equals(getString(R.string.userpref_name)))
                    {
                        if (userPref.getValue() != null && userPref.getValue().getReferredShops() != null)
                        {
                            // Missing landing shop becomes "" so no row name matches it.
                            landingShopName = (userPref.getValue().getLandingShop() != null) ? userPref.getValue().getLandingShop().getName() : "";
                            int count = 0;
                            for (EMSReferredShop shop : userPref.getValue().getReferredShops())
                            {
                                referredShopNames.add(shop.getName());
                                // The post-increment gives the first shop key 0, the second 1 and
                                // so on, matching the order names are added, so a clicked position
                                // maps to that shop's id.
                                referredShopIds.put(count++, shop.getId());
                            }

                        }
                    }
                }
            }
        }

        // Adapter
        listViewAdapter = new ItemsAdapter(this, referredShopNames);
        referredShopListView.setAdapter(listViewAdapter);
        referredShopListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        referredShopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView tv = (CheckedTextView)view;
                toggle(tv, position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_landing_shops, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tapping the current landing shop clears it to "", which means "None"; tapping any other row
     * selects it. For example, with "A" selected, tapping A clears the choice and tapping B sets
     * "B" and refreshes the list so getView checks B. The list changes before the server call, and
     * the save runs only after the current user is fetched.
     */
    public void toggle(final CheckedTextView v, final int position) {
        // User checked again, uncheck it
        if (landingShopName.equals(v.getText().toString())) {
            landingShopName = "";
            listViewAdapter.notifyDataSetChanged();
            // getView only ever checks rows, never unchecks them, so the old check is cleared by
            // hand here.
            referredShopListView.setItemChecked(position, false);
            v.setChecked(false);
        } else {
            landingShopName = v.getText().toString();
            listViewAdapter.notifyDataSetChanged();
        }

        this.getEMPApplication().getUserManager().getCurrentUser(new EMSHttpManager.Listener<EMSCurrentUser>() {
            @Override
            public void onSuccess(EMSCurrentUser result, String tag, int maxAge) {
                EMSUserPreferences currentPrefs = EMSUserPreferences.getInstance();
                EMSUserPreference pref = new EMSUserPreference();
                // The stored preference object is changed in place; if several match, the last one
                // is the one saved.
                if (currentPrefs.getPreferences() != null && currentPrefs.getPreferences().size() > 0) {
                    for (EMSUserPreference userPref : currentPrefs.getPreferences())
                    {
                        if (userPref.getScope().equals(getString(R.string.userpref_scope)))
                        {
                            if (userPref.getName().equals(getString(R.string.userpref_name)))
                            {
                                pref = userPref;

                                // Just in case the user selects "None" for the landing shop
                                if (!landingShopName.isEmpty()) {
                                    pref.getValue().setLandingShopValue(referredShopIds.get(position), landingShopName);
                                } else {
                                    pref.getValue().setLandingShopValue(null, landingShopName);
                                }
                            }

                        }
                    }
                }
                // The name is still null only when no stored preference matched and pref is the
                // object built above.
                if (pref.getName() == null) {
                    // With no stored preference of this scope and name, a new preference is built
                    // with this name, scope, user id and settings.
                    pref.setName(getString(R.string.userpref_name));
                    pref.setScope(getString(R.string.userpref_scope));
                    // The user id comes from the fetched user, which is why the user is loaded
                    // before saving.
                    pref.setUser_Id(result.getUser().getUserId());

                    EMSUserSettings settings = new EMSUserSettings();
                    // Just in case the user selects "None" for the landing shop
                    if (!landingShopName.isEmpty()) {
                        settings.setLandingShopValue(referredShopIds.get(position), landingShopName);
                    } else {
                        settings.setLandingShopValue(null, landingShopName);
                    }

                    pref.setValue(settings);
                }


                // Now save it
                getEMPApplication().getUserManager().saveUserPreference(pref, new EMSHttpManager.Listener<EMSUserPreferences>() {
                    // A successful save is only logged and a not-modified reply is ignored; a
                    // failure is logged and passed to handleException.
                    @Override
                    public void onSuccess(EMSUserPreferences result, String tag, int maxAge) {
                        RennozoLog.d(EMSLandingShopsActivity.class.getSimpleName(), "saveUserPreference", "onSuccess: ");
                    }

                    @Override
                    public void onNotModified() {

                    }

                    @Override
                    public void onFailure(RennozoException ex) {
                        RennozoLog.e(EMSLandingShopsActivity.class.getSimpleName(), "saveUserPreference", "onFailure: ");
                        handleException(ex);
                    }
                });

            }

            @Override
            public void onNotModified() {

            }

            @Override
            public void onFailure(RennozoException ex) {
                // Failing to fetch the user is only logged: nothing is saved and the choice shown
                // in the list is not reverted.
                RennozoLog.e(EMSLandingShopsActivity.class.getSimpleName(), "toggle", "onFailure: ");
            }
        });
    }

    /**
     * Turns each name into a checkable row and marks the row whose name matches landingShopName.
     */
    private class ItemsAdapter extends BaseAdapter {

        List<String> items;

        public ItemsAdapter(Context context, List<String> item) {
            this.items = item;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when given one and inflates a new one only when there is
            // none.
            if (view == null) {
                LayoutInflater li = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.emp_row_checkbox, null);
            }

            CheckedTextView tv = (CheckedTextView)view.findViewById(R.id.item_name);
            tv.setText(items.get(i));
            // Sets checked state on the row and in the ListView so the single-choice state agrees
            // with the saved name.
            if (items.get(i).equals(landingShopName)) {
                tv.setChecked(true);
                referredShopListView.setItemChecked(i, true);
            }

            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the name, as getItemId also does, so the id passed to
            // onItemClick equals the position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }


}
