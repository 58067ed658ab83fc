/*
 * Builds the picker in code: a list of provider display names above a cancel button. The providers
 * come from the intent's "mvpd_bundled_data" bundle, filtered by the manager's whitelist. A tap
 * passes the chosen Mvpd to the manager and closes; cancel and back both clear the selection and
 * report EVENT_LOGIN_CANCELLED.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.jalvilix.androidsdk.integration.JalvilixConfig;

import java.util.ArrayList;

/**
 * Default TV provider picker: lists the MVPDs of the requestor (only the whitelisted ones when a
 * whitelist is set); a pick selects it, cancel or back ends the login as cancelled.
 */
public class MvpdPickerActivity extends Activity {
    /**
     * Filled in step with the adapter's names, so a clicked list position indexes the same Mvpd
     * that was shown there.
     */
    private final ArrayList<Mvpd> mvpds = new ArrayList<Mvpd>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only landscape, portrait and auto request an orientation; any other value keeps the
        // activity's default.
        JalvilixConfig.MVPDPickerOrientation orientation = JalvilixConfig.getInstance().adobepass.getMVPDPickerOrientation();
        if (orientation == JalvilixConfig.MVPDPickerOrientation.landscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (orientation == JalvilixConfig.MVPDPickerOrientation.portrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (orientation == JalvilixConfig.MVPDPickerOrientation.auto)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        setTitle("Select your TV provider");

        Bundle data = getIntent().getBundleExtra("mvpd_bundled_data");
        // A missing bundle or list leaves the picker with no providers rather than failing.
        ArrayList<Mvpd> all = data == null ? null : (ArrayList<Mvpd>) data.getSerializable("mvpds");
        ArrayList whiteList = AdobePassManager.getInstance().getWhitelistedMvpds();
        ArrayList<String> names = new ArrayList<String>();
        for (Mvpd mvpd : all == null ? new ArrayList<Mvpd>() : all) {
            // An empty whitelist shows every provider; otherwise only those whose id it contains,
            // e.g. whitelist ["a"] with providers a and b shows just a.
            if (whiteList.isEmpty() || whiteList.contains(mvpd.getId())) {
                mvpds.add(mvpd);
                names.add(mvpd.getDisplayName());
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts rows of the names adapter, which line up one to one with
                // mvpds.
                AdobePassManager.getInstance().setSelectedMVPD(mvpds.get(position));
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes the same path as the back key, so both end the login the same way.
                onBackPressed();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the list take all the room left above the cancel button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(cancel);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        AdobePassManager manager = AdobePassManager.getInstance();
        // Clearing the selection before dispatching means listeners of EVENT_LOGIN_CANCELLED see
        // no MVPD selected.
        manager.setSelectedMVPD(null);
        manager.dispatchEvent(AdobePassBase.AdobePassEvent.EVENT_LOGIN_CANCELLED, null);
        finish();
    }
}
