package com.prinetro.style_transfer.moudle.vip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinetro.style_transfer.analytics.EventLogger;
import com.prinetro.style_transfer.moudle.BaseFragment;

import photo.edit.style.transfer.R;

public class QuitVipFragment extends BaseFragment {
    public VipManager vipManager;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_quit_vip, null);

        if (vipManager == null) {
            e().x().d();
        } else {
            rootView.findViewById(R.id.bg_year).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vipManager.purchase("vip_year", "quit_vip");

                    EventLogger.logEvent(e(), "click");
                    EventLogger.logEvent(e(), "click_from_quit_vip");
                    EventLogger.logEvent(e(), "vip_year_click");
                    e().x().d();
                }
            });
            rootView.findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    e().x().d();
                }
            });
        }

        return rootView;
    }
}
