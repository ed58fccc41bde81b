/*
 * Presents the week, month and year subscription offers, keeps exactly one of them selected, and
 * buys that one through a VipManager when the pay button is tapped. VipManager reports back
 * through the PurchaseCallback set here. Loading shows a progress bar and blocks touches. Success
 * marks the user as VIP, broadcasts an update and closes the screen, and the first cancellation
 * slides in a QuitVipFragment. The tag extra passed to start names where the screen was opened and
 * is appended to the logged event names.
 */
package com.prinetro.style_transfer.moudle.vip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;
import com.prinetro.style_transfer.analytics.EventLogger;
import com.prinetro.style_transfer.moudle.BaseActivity;

import photo.edit.style.transfer.R;

public class VipActivity extends BaseActivity {
    /**
     * Visible only while the month option is selected.
     */
    private View threeDaysFree;

    private View progressBar;
    private View root;

    private View weekRound;
    private View monthRound;
    private View yearRound;

    private View bgWeek;
    private View bgMonth;
    private View bgYear;

    /**
     * Created in onCreate; its callbacks drive loading, quitShown and finishing the screen.
     */
    private VipManager vipManager;

    /**
     * Source label from the launching intent, used in event names; a missing extra becomes
     * VipActivity, giving for example show_from_VipActivity.
     */
    private String tag;
    /**
     * Limits the quit offer to one appearance per activity instance, however many purchases the
     * user cancels.
     */
    private boolean quitShown;

    /**
     * Set and cleared only through VipManager's showLoading and hideLoading callbacks.
     */
    private boolean loading;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swallow touches while the product list is being loaded
        if (loading) {
            // Returning true marks the event as consumed, so no child view, including the
            // toolbar's navigation button, receives it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);

        root = findViewById(R.id.root);
        progressBar = findViewById(R.id.progress_bar);
        threeDaysFree = findViewById(R.id.three_days_free);

        tag = getIntent().getStringExtra("tag");
        if (tag == null) {
            tag = "VipActivity";
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.getNavigationIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        weekRound = findViewById(R.id.week_round);
        bgWeek = findViewById(R.id.bg_week);

        monthRound = findViewById(R.id.month_round);
        bgMonth = findViewById(R.id.bg_month);

        yearRound = findViewById(R.id.year_round);
        bgYear = findViewById(R.id.bg_year);

        // Week is the default choice, which matches the free-trial banner being hidden just below.
        weekRound.setSelected(true);
        bgWeek.setSelected(true);

        threeDaysFree.setVisibility(View.GONE);
        // Each option handler selects its own pair of views and clears the other two, so the
        // selected state sits on exactly one option; the pay handler reads that state back.
        bgWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekRound.setSelected(true);
                bgWeek.setSelected(true);

                monthRound.setSelected(false);
                bgMonth.setSelected(false);

                yearRound.setSelected(false);
                bgYear.setSelected(false);

                threeDaysFree.setVisibility(View.GONE);
            }
        });

        bgMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthRound.setSelected(true);
                bgMonth.setSelected(true);

                weekRound.setSelected(false);
                bgWeek.setSelected(false);

                yearRound.setSelected(false);
                bgYear.setSelected(false);

                threeDaysFree.setVisibility(View.VISIBLE);
            }
        });

        bgYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearRound.setSelected(true);
                bgYear.setSelected(true);

                monthRound.setSelected(false);
                bgMonth.setSelected(false);

                weekRound.setSelected(false);
                bgWeek.setSelected(false);

                threeDaysFree.setVisibility(View.GONE);
            }
        });

        View pay = findViewById(R.id.bg_pay);

        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String productId;
                // Year is checked before month, and anything else falls back to week, so the week
                // product is bought whenever neither the year nor the month background is
                // selected.
                if (bgYear.isSelected()) {
                    productId = "vip_year";
                } else if (bgMonth.isSelected()) {
                    productId = "vip_month";
                } else {
                    productId = "vip_week";
                }

                // The outcome arrives later through the callback below; only the click is logged
                // here.
                vipManager.purchase(productId, tag);

                EventLogger.logEvent(VipActivity.this, "click");
                EventLogger.logEvent(VipActivity.this, "click_from_"+tag);
                EventLogger.logEvent(VipActivity.this, productId+"_click");
            }
        });

        // The listener and anchor view are assigned before billing starts because the purchase
        // callbacks use them to report results and show snackbars.
        vipManager = new VipManager();
        vipManager.listener = new VipManager.PurchaseCallback() {
            @Override
            public void onPurchaseSuccess(SkuDetails purchase) {
                // Sets the VIP flag, then broadcasts vip_update_action so other components can
                // refresh, and closes this screen.
                VipManager2.setVip(true);

                sendBroadcast(new Intent("vip_update_action"));

                Toast.makeText(getApplicationContext(), R.string.becoming_vip, Toast.LENGTH_LONG).show();
                finish();

                EventLogger.logEvent(VipActivity.this, "success");
                EventLogger.logEvent(VipActivity.this, "success_from_"+tag);
            }

            @Override
            public boolean showLoading() {
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public void cancel() {
                if (!quitShown) {
                    QuitVipFragment quitVipFragment = new QuitVipFragment();
                    // The fragment gets this activity's manager before the transaction commits, so
                    // its onCreateView finds it non-null and offers the yearly plan.
                    quitVipFragment.vipManager = vipManager;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.container, quitVipFragment, "quit_vip");
                    quitVipFragment.setEnterTransition(TransitionInflater.from(VipActivity.this).inflateTransition(R.transition.menu_layout_bottom_in));
                    quitVipFragment.setExitTransition(TransitionInflater.from(VipActivity.this).inflateTransition(R.transition.menu_layout_bottom_out));
                    // Putting the transaction on the back stack lets the fragment's popBackStack
                    // calls and the back key remove it again.
                    transaction.addToBackStack(null);
                    transaction.commit();
                    quitShown = true;
                }

                EventLogger.logEvent(VipActivity.this, "cancel");
            }

            @Override
            public boolean hideLoading() {
                loading = false;
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };

        vipManager.anchorView = root;
        vipManager.startBilling(this);

        EventLogger.logEvent(this, "show");
        EventLogger.logEvent(this, "show_from_"+tag);
    }

    public static void start(Context context, String tag) {
        Intent intent = new Intent(context, VipActivity.class);
        // NEW_TASK lets this start from a context that is not an Activity, such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tag", tag);
        context.startActivity(intent);
    }
}
