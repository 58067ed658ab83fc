/*
 * Component that passes a VastAd on to the VPAID view it was built with; its reset() is empty,
 * since it keeps no state of its own.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.VastAd;

public class VpaidAdLoader extends BaseComponent {

    private JalvilixVpaidView vpaidView;

    public VpaidAdLoader(JalvilixVpaidView vpaidView) {
        super();
        this.vpaidView = vpaidView;
    }

    public void loadAd(VastAd vastAd) {
        this.vpaidView.loadAd(vastAd);
    }

    @Override
    protected void reset() {

    }
}
