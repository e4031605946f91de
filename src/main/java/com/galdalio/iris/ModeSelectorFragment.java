/*
 * Shows the mode-selector layout and rebuilds the fragment's view through Utils.fullReattach on
 * each configuration change. A change that arrives while the fragment is not resumed is recorded
 * in a flag, and the reattach then runs on the next onResume.
 */
package com.galdalio.iris;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ModeSelectorFragment extends Fragment {

    /**
     * Set when a configuration change arrives while not resumed; cleared once the reattach runs.
     */
    private boolean mDeferredReattach = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle aSavedInstanceState) {
        return inflater.inflate(R.layout.fragment_mode_selector, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isResumed()) {
            Utils.fullReattach(this);
        } else {
            mDeferredReattach = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDeferredReattach) {
            mDeferredReattach = false;
            Utils.fullReattach(this);
        }
    }

}
