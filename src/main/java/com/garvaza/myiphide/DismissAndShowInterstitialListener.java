/*
 * Dialog button handler that dismisses the dialog it belongs to and then calls showInterstitial on
 * the MainActivity it was built with.
 */
package com.garvaza.myiphide;

import android.content.DialogInterface;

class DismissAndShowInterstitialListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    DismissAndShowInterstitialListener(MainActivity m) {
        mainActivity = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mainActivity.showInterstitial();
    }
}
