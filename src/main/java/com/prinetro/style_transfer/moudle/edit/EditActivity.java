/*
 * Hosts the photo editing screen: onCreate inflates the layout, caches the views in fields, sets
 * up the toolbar, then builds an EditPresenter around this activity, calls init and registers its
 * VIP receiver. The EditView getters hand those cached views to the presenter, so every lookup has
 * to finish before the presenter is created. Touches are swallowed while the presenter reports
 * loading. Leaving through back or the toolbar arrow shows the gallery's interstitial ad. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.prinetro.style_transfer.moudle.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.prinetro.style_transfer.h.ScreenUtils;
import com.prinetro.style_transfer.moudle.BaseActivity;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.view.AutoScrollRecyclerView;
import com.prinetro.style_transfer.view.TableView;

import photo.edit.style.transfer.R;

/**
 * Only looks up views and hands them to EditPresenter through EditView.
 */
public class EditActivity extends BaseActivity implements EditView {
    private ViewGroup root;
    private View toolbar;
    private ProgressBar progressBar;
    private FloatingActionButton saveButton;
    private AutoScrollRecyclerView recyclerView;
    private ImageView image;
    private TableView tableView;
    private ViewGroup nativeAdLayout;
    private UnifiedNativeAdView unifiedNativeAdView;
    private View mask;
    private View loading;
    private TextView loadingText;
    private TextView adsLoadingText;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View templateFilterGuide;
    private View templateFilterGuideButton;
    /**
     * Assigned in onCreate, so dispatchTouchEvent and onDestroy depend on onCreate having run
     * first.
     */
    private EditPresenter presenter;

    /**
     * Passes the image uri, filter name and starting pager index as extras under the keys "uri",
     * "style_filter" and "view_pager_position". Whatever reads them must use the same keys.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as an application context, start
     * this screen.
     */
    public static void start(Context context, String uri, String templateFilter, int index) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("uri", uri);
        intent.putExtra("style_filter", templateFilter);
        intent.putExtra("view_pager_position", index);
        context.startActivity(intent);
    }

    @Override
    public TextView getAdsLoadingLabel() {
        return adsLoadingText;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When isLoading returns true for this event, returning true consumes it, so no child view
        // sees the touch while work is in progress. Otherwise the event is dispatched normally.
        if (presenter.isLoading(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public TableView getPreviewView() {
        return tableView;
    }

    @Override
    public View getTemplateFilterGuideButton() {
        return templateFilterGuideButton;
    }

    @Override
    public View getMask() {
        return mask;
    }

    @Override
    public UnifiedNativeAdView getNativeAdView() {
        return unifiedNativeAdView;
    }

    @Override
    public View getProgressView() {
        return loading;
    }

    @Override
    public View getTemplateFilterGuide() {
        return templateFilterGuide;
    }

    @Override
    public ViewGroup getSnackbarParent() {
        return root;
    }

    @Override
    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    public View getSaveButton() {
        return saveButton;
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity first; the interstitial is then shown using
        // this activity as its context.
        super.onBackPressed();
        BaseGalleryActivity.showInterstitialAd(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_edit);

        root = findViewById(R.id.root);
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_bar);
        saveButton = findViewById(R.id.save);
        recyclerView = findViewById(R.id.recycler_view);
        image = findViewById(R.id.image);
        tableView = findViewById(R.id.table_view);
        nativeAdLayout = findViewById(R.id.native_ad_layout);
        unifiedNativeAdView = findViewById(R.id.unified_native_ad_view);
        mask = findViewById(R.id.mask);
        loading = findViewById(R.id.loading);
        loadingText = findViewById(R.id.loading_text);
        adsLoadingText = findViewById(R.id.ads_loading_text);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        templateFilterGuide = findViewById(R.id.template_filter_guide);
        templateFilterGuideButton = findViewById(R.id.template_filter_guide_button);

        // Looked up again as the appcompat Toolbar type because the field is a plain View, and
        // setSupportActionBar needs a Toolbar.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same order as onBackPressed, finishing first and then showing the
                // interstitial, so the arrow and the back key behave alike.
                finish();
                BaseGalleryActivity.showInterstitialAd(EditActivity.this);
            }
        });
        ScreenUtils.isRtl();

        // Created only after all findViewById calls, so the getters already return the looked-up
        // views when init uses them. The VIP receiver is registered after init.
        presenter = new EditPresenter(this);
        presenter.init();
        presenter.registerVipReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerVipReceiver in onCreate, so the receiver does not outlive the
        // activity.
        presenter.unregisterVipReceiver();
    }

    @Override
    public ViewGroup getAdContainer() {
        return nativeAdLayout;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public TextView getProgressLabel() {
        return loadingText;
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }
}
