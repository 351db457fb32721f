/*
 * Dialog button handler that closes its own dialog first, then calls showRewarded on the
 * MainActivity passed to its constructor.
 */
package com.garvaza.myiphide;

import android.content.DialogInterface;

class DismissAndShowRewardedListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    DismissAndShowRewardedListener(MainActivity m) {
        mainActivity = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mainActivity.showRewarded();
    }
}
