/*
 * Shows a last-chance offer after a purchase is cancelled. The year button buys the yearly product
 * through the VipManager handed in by the host and then closes the fragment. The quit button only
 * closes it, and the fragment removes itself when no manager was set.
 */
package com.prinetro.style_transfer.moudle.vip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinetro.style_transfer.analytics.EventLogger;
import com.prinetro.style_transfer.moudle.BaseFragment;

import photo.edit.style.transfer.R;

public class QuitVipFragment extends BaseFragment {
    /**
     * Must be assigned before the view is created; VipActivity sets it right after constructing
     * the fragment and before committing it.
     */
    public VipManager vipManager;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_quit_vip, null);

        if (vipManager == null) {
            // Without a manager there is nothing to buy, so the fragment pops itself off the back
            // stack and returns an empty view.
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            rootView.findViewById(R.id.bg_year).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vipManager.purchase("vip_year", "quit_vip");

                    // The events are logged and the fragment closes right after the purchase
                    // starts, without waiting for its result; the result goes to the manager's own
                    // callback.
                    EventLogger.logEvent(getActivity(), "click");
                    EventLogger.logEvent(getActivity(), "click_from_quit_vip");
                    EventLogger.logEvent(getActivity(), "vip_year_click");
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            rootView.findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }

        return rootView;
    }
}
