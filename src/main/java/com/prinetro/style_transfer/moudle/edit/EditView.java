/*
 * Declares every view the edit presenter drives, together with the hosting activity, so the
 * presenter reaches the screen only through these getters.
 */
package com.prinetro.style_transfer.moudle.edit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.tabs.TabLayout;
import com.prinetro.style_transfer.view.TableView;

public interface EditView {

    View getSaveButton();

    TableView getPreviewView();

    View getTemplateFilterGuide();

    TextView getProgressLabel();

    TabLayout getTabLayout();

    ViewPager getViewPager();

    View getTemplateFilterGuideButton();

    ViewGroup getSnackbarParent();

    /**
     * Visible only while a filter request runs; the presenter reads its visibility to reject
     * clicks.
     */
    View getMask();

    ViewGroup getAdContainer();

    UnifiedNativeAdView getNativeAdView();

    View getProgressView();

    TextView getAdsLoadingLabel();

    AppCompatActivity getActivity();

}
