/*
 * Hosts the main screen: a navigation drawer, two tabs of style tiles in a two-column grid, a VIP
 * banner, and on the second launch for non-VIP users a guide overlay. onCreate sets up the toolbar
 * and drawer. setupPages then builds one RecyclerView per tab inside a ViewPager. setupVipViews
 * shows or hides the paid entry points and registers a receiver for VIP changes. A tile tap goes
 * through itemClickListener, which either asks PermissionHelper for storage access, ending in
 * openGallery, or opens the VIP screen. openGallery also switches off the animated hint and
 * records that in GridPrefs.
 */
package com.prinetro.style_transfer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.prinetro.style_transfer.analytics.EventLogger;
import com.prinetro.style_transfer.data.FilterCatalog;
import com.prinetro.style_transfer.moudle.BaseActivity;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.vip.VipActivity;
import com.prinetro.style_transfer.moudle.vip.VipManager2;
import com.prinetro.style_transfer.h.ScreenUtils;
import com.prinetro.style_transfer.view.GlideLoaderView;

import java.util.ArrayList;
import java.util.List;

import photo.edit.style.transfer.R;

public class MainActivity extends BaseActivity {

    /**
     * Created in onCreate and used later by onPostCreate and onConfigurationChanged, which keep
     * the drawer icon in step with the drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ViewPager viewPager;
    private View vipBanner;
    /**
     * Holds the first tab's adapter only; the VIP receiver and openGallery act on it, and the
     * second tab's adapter is not kept.
     */
    private StyleAdapter styleAdapter;

    /**
     * Holds the tab pages in tab order; the pager adapter only attaches and detaches these
     * prebuilt views.
     */
    private List<RecyclerView> pages = new ArrayList<>();


    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the StyleItem that onBindViewHolder set on this tile, so the click acts
            // on the style currently shown there.
            FilterCatalog.StyleItem item = (FilterCatalog.StyleItem) v.getTag();
            // A free style goes straight to the permission check. A paid style goes there only if
            // it is unlocked or gets the first-launch trial; otherwise the VIP screen opens.
            // Example: on the first launch (launchCount 0) with no unlocked filters, tapping a
            // paid style adds it and opens the gallery. A second paid style then finds the set
            // non-empty and opens the VIP screen instead.
            if (VipManager2.isPaidFilter(item)) {
                if (VipManager2.isUnlockedFilter(item)) {
                    PermissionHelper.requestGalleryAccess(MainActivity.this, item.name());
                } else if (MainApplication.launchCount == 0 && VipManager2.unlockedFilters.size() == 0) {
                    // on the very first launch one VIP style may be tried for free
                    VipManager2.unlockedFilters.add(item);
                    PermissionHelper.requestGalleryAccess(MainActivity.this, item.name());
                } else {
                    VipActivity.start(MainActivity.this, "MainActivity");
                }
            } else {
                PermissionHelper.requestGalleryAccess(MainActivity.this, item.name());
            }
            // Logged for every tap, including taps that only open the VIP screen.
            EventLogger.logStyleClick(MainActivity.this);
            EventLogger.logStyle(MainActivity.this, item.getTitle());
        }
    };

    private void setupPages() {
        RecyclerView page = new RecyclerView(this);
        page.setLayoutManager(new GridLayoutManager(this, 2));
        // Only this first tab may show the hint, and only while the stored flag is still true.
        styleAdapter = new StyleAdapter(this, itemClickListener, FilterCatalog.allStyles, GridPrefs.shouldShowMainTips(this));
        page.setAdapter(styleAdapter);
        page.addItemDecoration(new ItemSpacingDecoration());
        pages.add(page);

        page = new RecyclerView(this);
        page.setLayoutManager(new GridLayoutManager(this, 2));
        // The second tab never shows the hint, and its adapter is not kept in a field.
        page.setAdapter(new StyleAdapter(this, itemClickListener, FilterCatalog.thanksgivingStyles, false));
        page.addItemDecoration(new ItemSpacingDecoration());
        pages.add(page);

        viewPager = findViewById(R.id.view_pager);
        // Each page is the prebuilt RecyclerView itself, added to the container when the pager
        // asks for it.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per pager page. The adapter must therefore be set
        // first, so both tabs exist before their titles are set, in the order the pages were
        // added.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(R.string.all);
        tabLayout.getTabAt(1).setText(R.string.thanksgiving);
    }

    private BroadcastReceiver vipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinds the first tab so pro badges follow the new VIP state; this receiver only
            // ever hides the banner.
            styleAdapter.notifyDataSetChanged();
            if (VipManager2.isVip()) {
                vipBanner.setVisibility(View.GONE);
            }
        }
    };

    private void setupVipViews() {
        // A VIP user sees neither the banner nor the unlock button; for other users, both open the
        // VIP screen.
        if (VipManager2.isVip()) {
            vipBanner.setVisibility(View.GONE);
            findViewById(R.id.unlock_all_filters).setVisibility(View.GONE);
        } else {
            vipBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VipActivity.start(MainActivity.this, "MainActivity");
                }
            });
        }
        IntentFilter intentFilter = new IntentFilter("vip_update_action");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerReceiver(vipReceiver, intentFilter);
        findViewById(R.id.unlock_all_filters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VipActivity.start(MainActivity.this, "MainActivity");
            }
        });
    }

    void showNeverAskToast() {
        Toast.makeText(this, "Never Ask", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it; otherwise the normal back handling runs,
        // which also pops the guide fragment if it is on the back stack.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Kept per instance, so a recreated activity runs the initialization again on its first focus.
     */
    private boolean adsInitialized;

    // ads are initialized once, the first time the window gains focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !adsInitialized) {
            MobileAds.initialize(this);
            // MainApplication.showAppOpenAd does nothing until this call creates its manager.
            MainApplication.getInstance().initAppOpenManager();
            adsInitialized = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told about configuration changes so its icon matches the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage results go to PermissionHelper, which checks the request code itself.
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The two zeros are passed as the open and close description string resources.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, 0, 0);
        // As a drawer listener, the toggle's icon follows the drawer while it slides.
        drawerLayout.addDrawerListener(drawerToggle);

        vipBanner = findViewById(R.id.vip);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Feedback, rate and privacy policy return false, so they are not shown as
                // selected; each only starts another activity. Restore and any other item return
                // true.
                if (menuItem.getItemId() == R.id.feedback) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    // The chooser lets the user pick the app that sends the message.
                    startActivity(Intent.createChooser(intent, getResources()
                            .getString(R.string.email_client)));
                    return false;
                } else if (menuItem.getItemId() == R.id.rate) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    return false;
                } else if (menuItem.getItemId() == R.id.privacy_policy) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Privacy%20Policy.htm?alt=media&token=YOUR_TOKEN"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    return false;
                }  else if(menuItem.getItemId() == R.id.restore) {
                    VipManager2.restorePurchases(MainActivity.this);
                }
                return true;
            }
        });

        // Must run before setupVipViews, because the receiver registered there calls
        // notifyDataSetChanged on styleAdapter, which is created here.
        setupPages();

        setupVipViews();

        // launchCount equals 1 on the second launch, because the first launch reads 0 and stores
        // 1. guideShown is static and held only in memory, so it stops repeats while the process
        // lives but resets with a new process.
        if (MainApplication.launchCount == 1 && !VipManager2.isVip() && !MainApplication.guideShown) {
            GuideFragment guideFragment = new GuideFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The guide is added on top of the content in R.id.container and put on the back
            // stack, so back or its continue button removes it.
            fragmentTransaction.add(R.id.container, guideFragment,
                    "quit_vip");
            // Transitions are set before commit so the slide-in plays when the guide is first
            // added.
            guideFragment.setEnterTransition(TransitionInflater.from(this)
                    .inflateTransition(R.transition.menu_layout_bottom_in));
            guideFragment.setExitTransition(TransitionInflater.from(this)
                    .inflateTransition(R.transition.menu_layout_bottom_out));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            MainApplication.guideShown = true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate so the drawer icon matches the drawer state restored from
        // savedInstanceState.
        drawerToggle.syncState();
    }

    public void openGallery(String name) {
        // Passes the current tab index, 0 for all styles or 1 for the second tab, along with the
        // style name.
        BaseGalleryActivity.launch(this, name, viewPager.getCurrentItem());
        // Writes the flag so later launches start without the hint, then hides the hint on screen
        // now.
        GridPrefs.hideMainTips(this);
        styleAdapter.clearTips();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(vipReceiver);
    }

    public static class StyleAdapter extends RecyclerView.Adapter<StyleViewHolder> {
        /**
         * The style list for one tab, bound by index.
         */
        private FilterCatalog.StyleItem[] styles;
        private View.OnClickListener clickListener;
        private Context context;
        /**
         * Decides whether the tile at position 2 shows the hint; clearTips sets it to false, and
         * nothing sets it back.
         */
        private boolean showTips;
        /**
         * The screen width minus three 8 dp gaps, halved, gives the square tile size. Example: a
         * 1080 px screen where 8 dp rounds to 24 px gives (1080 - 72) / 2 = 504 px. The gaps match
         * ItemSpacingDecoration, whose two outer 8 dp insets and two inner 4 dp insets add up to
         * the same 24 dp.
         */
        private int tileSize = Math.round(
                (ScreenUtils.getScreenWidth()
                        - ScreenUtils.dipToPxRound(8.0F) * 3) / 2f);


        public StyleAdapter(Context context, View.OnClickListener clickListener, FilterCatalog.StyleItem[] styles, boolean showTips) {
            this.context = context;
            this.clickListener = clickListener;
            this.showTips = showTips;
            this.styles = styles;
        }

        @Override
        public int getItemCount() {
            return styles.length;
        }

        @Override
        public void onBindViewHolder(final StyleViewHolder holder, int position) {
            holder.icon.loadImage(FilterCatalog.getPreview(styles[position]), R.drawable.bg_item_pre);
            // Both branches set the badge because recycled holders may still show the previous
            // tile's state.
            if (VipManager2.isPaidFilter(styles[position])) {
                holder.proBadge.setVisibility(View.VISIBLE);
            } else {
                holder.proBadge.setVisibility(View.GONE);
            }
            // the third tile shows an animated hint until a style has been opened
            if (position == 2 && showTips) {
                // Animators start only while the hint views are hidden, so rebinding a holder that
                // already shows the hint does not start a second pair.
                if (holder.tipsMask.getVisibility() == View.GONE) {
                    holder.tipsMask.setVisibility(View.VISIBLE);
                    holder.tipsHand.setVisibility(View.VISIBLE);
                    holder.tipsRound.setVisibility(View.VISIBLE);
                    holder.tipsText.setVisibility(View.VISIBLE);
                    holder.handAnimator = scaleTip(holder.tipsHand);
                    holder.roundAnimator = pulseTip(holder.tipsRound);
                }
                // Keeps the views of the latest holder bound at position 2, so clearTips can hide
                // them without looking up the holder.
                maskView = holder.tipsMask;
                handView = holder.tipsHand;
                roundView = holder.tipsRound;
                textView = holder.tipsText;
            } else {
                // Hides the hint on a recycled holder that once showed it. The two animators are
                // always created together, so one null check covers both.
                holder.tipsMask.setVisibility(View.GONE);
                holder.tipsHand.setVisibility(View.GONE);
                holder.tipsRound.setVisibility(View.GONE);
                holder.tipsText.setVisibility(View.GONE);
                if (holder.handAnimator != null) {
                    holder.handAnimator.cancel();
                    holder.roundAnimator.cancel();
                }
            }
            holder.itemView.setTag(styles[position]);
        }

        /**
         * Stay null until position 2 is bound with the hint on; clearTips checks each one for
         * null.
         */
        private View maskView;
        private View handView;
        private View roundView;
        private View textView;

        public void clearTips() {
            // Once showTips is false, a later rebind such as the receiver's notifyDataSetChanged
            // takes the hiding branch and cancels the animators.
            showTips = false;
            if (maskView != null) {
                maskView.setVisibility(View.GONE);
            }
            if (handView != null) {
                handView.setVisibility(View.GONE);
            }
            if (roundView != null) {
                roundView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        @Override
        public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout root's own size is dropped; the next line
            // sets a square tileSize by tileSize size instead.
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.recycler_view_main_style, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(tileSize, tileSize));
            // The listener is attached once per view; the style it acts on comes from the tag that
            // each bind updates.
            view.setOnClickListener(clickListener);
            return new StyleViewHolder(view);
        }

        /**
         * Scales between 1.2 and 0.7, 450ms each way, repeating without end. The bind cancels it
         * when the holder shows another tile.
         */
        private AnimatorSet pulseTip(View view) {

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "ScaleX", 1.2f, 0.7f);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            scaleX.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "ScaleY", 1.2f, 0.7f);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            scaleY.setRepeatMode(ObjectAnimator.REVERSE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(450);
            animatorSet.playTogether(scaleX, scaleY);
            animatorSet.start();
            return animatorSet;
        }

        /**
         * Works like pulseTip but scales between 0.8 and 1.3, for the hand image, repeating until
         * a bind cancels it.
         */
        private AnimatorSet scaleTip(View view) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "ScaleX", 0.8f, 1.3f);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            scaleX.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "ScaleY", 0.8f, 1.3f);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            scaleY.setRepeatMode(ObjectAnimator.REVERSE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(450);
            animatorSet.playTogether(scaleX, scaleY);
            animatorSet.start();
            return animatorSet;
        }
    }

    public static class StyleViewHolder extends RecyclerView.ViewHolder {
        public GlideLoaderView icon;
        public View proBadge;
        public View tipsMask;
        public View tipsRound;
        public View tipsHand;
        public View tipsText;
        /**
         * The running hint animators of this holder, kept so a bind for another position can
         * cancel them.
         */
        public AnimatorSet handAnimator;
        public AnimatorSet roundAnimator;

        public StyleViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            proBadge = itemView.findViewById(R.id.pro);
            tipsMask = itemView.findViewById(R.id.tips_mask);
            tipsRound = itemView.findViewById(R.id.tips_round);
            tipsHand = itemView.findViewById(R.id.tips_hand);
            tipsText = itemView.findViewById(R.id.tips_text);
        }
    }


    public static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Each tile gets 8 dp on its outer side and 4 dp on its inner side, giving 8 dp at each
         * screen edge and 8 dp between the columns.
         */
        private int smallGap = ScreenUtils.dipToPxRound(4.0F);
        private int largeGap = ScreenUtils.dipToPxRound(8.0F);
        private int firstRowTop = ScreenUtils.dipToPxRound(18.0F);
        private int rowTop = ScreenUtils.dipToPxRound(8.0F);
        private int bottomSpace = ScreenUtils.dipToPxRound(190.0F);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            // Even positions are the left column of the two-column grid.
            if (pos % 2 == 0) {
                outRect.left = largeGap;
                outRect.right = smallGap;
            } else {
                outRect.left = smallGap;
                outRect.right = largeGap;
            }
            // The first row, positions 0 and 1, gets a taller top inset than the rows below it.
            if (pos == 0 || pos == 1) {
                outRect.top = firstRowTop;
            } else {
                outRect.top = rowTop;
            }
            // extra space below the last row
            if (state.getItemCount() % 2 == 0) {
                // Example: with 6 items, positions 4 and 5 get the 190 dp bottom inset; with 5
                // items only position 4 does, since the last row holds one tile.
                if (pos == state.getItemCount() - 1 || pos == state.getItemCount() - 2) {
                    outRect.bottom = bottomSpace;
                } else {
                    outRect.bottom = 0;
                }
            } else {
                if (pos == state.getItemCount() - 1) {
                    outRect.bottom = bottomSpace;
                } else {
                    outRect.bottom = 0;
                }
            }
        }
    }

}
