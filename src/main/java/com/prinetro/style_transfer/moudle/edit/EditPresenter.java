/*
 * Runs the photo style-transfer edit screen. It decodes the picked image and shows it in the
 * preview view, offers styles from two horizontal filter lists inside a pager, and sends the
 * chosen style to the remote service. A filter run starts with a click and moves to a
 * single-thread executor task. That task reuses a saved JPEG, or uploads the source once and
 * requests the styled image. Back on the UI thread the result sizes the preview and is shown.
 * While a request runs, a mask blocks further clicks and either a progress animation or a
 * preloaded native ad fills the wait; resetLoadingState hides both and queues the next ad. init
 * must run before any filter click, since it builds the filter pages and the progress drawable.
 */
package com.prinetro.style_transfer.moudle.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.prinetro.style_transfer.GridPrefs;
import com.prinetro.style_transfer.MainApplication;
import com.prinetro.style_transfer.analytics.EventLogger;
import com.prinetro.style_transfer.api.StyleApi;
import com.prinetro.style_transfer.data.FilterCatalog;
import com.prinetro.style_transfer.data.FilterParams;
import com.prinetro.style_transfer.moudle.b.ProgressDrawable;
import com.prinetro.style_transfer.moudle.share.BaseShareActivity;
import com.prinetro.style_transfer.moudle.vip.VipActivity;
import com.prinetro.style_transfer.moudle.vip.VipManager2;
import com.prinetro.style_transfer.g.ReviewManager;
import com.prinetro.style_transfer.h.BitmapUtils;
import com.prinetro.style_transfer.h.ScreenUtils;
import com.prinetro.style_transfer.view.AutoScrollRecyclerView;
import com.prinetro.style_transfer.view.GlideLoaderView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import photo.edit.style.transfer.R;

/**
 * Reaches the screen only through EditView. registerVipReceiver and unregisterVipReceiver must be
 * called in pairs, because Context.unregisterReceiver throws for a receiver that is not
 * registered.
 */
public class EditPresenter {

    /**
     * Decoded source photo, assigned only when init's background decode succeeds; applyFilter
     * compresses it for the first upload, so it must be set before a filter needs uploading.
     */
    private Bitmap sourceBitmap;
    /**
     * Wall-clock milliseconds when a shown native ad was last hidden; showFilterLoading waits 30 s
     * from this before showing another.
     */
    private long adHiddenTime;
    /**
     * Server reference returned by the first successful upload, reused by every later style
     * request; it stays null after a failed upload, so the next click uploads again.
     */
    private String uploadedImage;
    private String displayUri;
    private String imageUri;
    private ProgressDrawable progressDrawable;
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            share();
        }
    };
    protected EditView editView;
    private FilterAdapter allFilterAdapter;
    private FilterAdapter thanksFilterAdapter;

    /**
     * Index 0 is the "all" list and index 1 the thanksgiving list; pager positions and the
     * intent's view_pager_position index into this list.
     */
    private List<AutoScrollRecyclerView> pageViews = new ArrayList<>();
    /**
     * Rebinds both lists so lock and free-today marks follow the new VIP state; both adapters must
     * already exist, so registration has to come after init.
     */
    private BroadcastReceiver vipUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            allFilterAdapter.notifyDataSetChanged();
            thanksFilterAdapter.notifyDataSetChanged();
        }
    };
    /**
     * One worker thread, so filter tasks run one after another in submission order.
     */
    private ExecutorService executor;
    /**
     * True from init until the source bitmap is shown; it stays true if decoding fails.
     */
    private boolean loading;
    /**
     * Ad waiting to be shown; it is cleared once a shown ad is hidden, and replaced when the
     * loader delivers a new one.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Maps a filter's enum name to the absolute path of its saved result, so picking the same
     * filter again reads the file instead of calling the service.
     */
    private Map<String, String> savedFilePaths = new HashMap<>();

    public EditPresenter(EditView editView) {
        this.editView = editView;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns null both when no path is stored and when BitmapFactory cannot decode the file;
     * either way applyFilter falls back to a fresh request.
     */
    private Bitmap loadSavedBitmap(FilterCatalog.StyleItem filter) {
        String file = savedFilePaths.get(filter.name());
        return file != null ? BitmapFactory.decodeFile(file) : null;
    }

    /**
     * Template filters show the guide only while GridPrefs still allows it; showFilterLoading then
     * clears that preference, so the guide appears once.
     */
    private boolean shouldShowTemplateFilterGuide(FilterCatalog.StyleItem filter) {
        return filter.isTemplate() && GridPrefs.shouldShowTemplateFilter(editView.getActivity());
    }

    /**
     * Visibility is read before the container is hidden, since hiding first would lose whether an
     * ad was on screen; only a shown ad stamps the time, is dropped and triggers a new load.
     */
    private void resetLoadingState() {
        boolean adWasVisible = editView.getAdContainer().getVisibility() == View.VISIBLE;
        editView.getMask().setVisibility(View.GONE);
        editView.getProgressView().setVisibility(View.GONE);
        editView.getProgressLabel().setVisibility(View.GONE);
        editView.getAdContainer().setVisibility(View.GONE);
        if (adWasVisible) {
            adHiddenTime = System.currentTimeMillis();
            nativeAd = null;
            loadNativeAd();
        }
    }

    private boolean isMaskVisible() {
        return editView.getMask().getVisibility() == View.VISIBLE;
    }

    private void loadNativeAd() {
        if (!VipManager2.isVip()) {
            // VIP users never request ads. A loaded ad waits in nativeAd until showFilterLoading
            // uses it.
            AdLoader.Builder builder = new AdLoader.Builder(editView.getActivity(), "ca-app-pub-0000000000000000/0000000000");
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    EditPresenter.this.nativeAd = nativeAd;
                }
            });
            builder.withAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // After the user returns from a clicked ad, the application object is asked to
                    // show its app-open ad.
                    MainApplication.getInstance().showAppOpenAd();
                }
            });
            builder.withNativeAdOptions(new NativeAdOptions.Builder().build());
            builder.build().loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Replaces any earlier listener and maps progress to four texts: 0–25 first, 26–50 second,
     * 51–75 third, above 75 fourth; for example 60 gives the third. Both labels get the same text,
     * so the message matches whether the progress panel or the ad panel is showing.
     */
    private void showLoadingProgress() {
        progressDrawable.setListener(new ProgressDrawable.ProgressListener() {
            @Override
            public void update(int progress) {
                editView.getProgressView().invalidate();
                if (progress <= 25) {
                    editView.getProgressLabel().setText(R.string.edit_loading_text_1);
                    editView.getAdsLoadingLabel().setText(R.string.edit_loading_text_1);
                } else if (progress <= 50) {
                    editView.getProgressLabel().setText(R.string.edit_loading_text_2);
                    editView.getAdsLoadingLabel().setText(R.string.edit_loading_text_2);
                } else if (progress <= 75) {
                    editView.getProgressLabel().setText(R.string.edit_loading_text_3);
                    editView.getAdsLoadingLabel().setText(R.string.edit_loading_text_3);
                } else {
                    editView.getProgressLabel().setText(R.string.edit_loading_text_4);
                    editView.getAdsLoadingLabel().setText(R.string.edit_loading_text_4);
                }
            }
        });
        progressDrawable.startAnimation();
        editView.getProgressView().setVisibility(View.VISIBLE);
        editView.getProgressLabel().setVisibility(View.VISIBLE);
    }

    /**
     * Passes the current displayUri, the preview's table image data and the preview's layout width
     * and height in pixels to the share screen.
     */
    public void share() {
        if (editView.getTemplateFilterGuide().getVisibility() == View.VISIBLE) {
            editView.getTemplateFilterGuide().setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams lp = editView.getPreviewView().getLayoutParams();
        BaseShareActivity.start(editView.getActivity(), displayUri, editView.getPreviewView().getTableImageData(), null, lp.width, lp.height);
    }

    /**
     * Posts a task on the single-thread executor. Its result array always has three slots: the
     * bitmap or null, an error message or null, and the filter that was requested.
     */
    private void applyFilter(FilterCatalog.StyleItem option) {
        new AsyncTask<FilterCatalog.StyleItem, Object, Object[]>() {
            @Override
            protected Object[] doInBackground(FilterCatalog.StyleItem... params) {
                // A saved result returns before publishProgress(1), so no mask or progress is
                // shown for it; onPostExecute still runs resetLoadingState.
                Bitmap responseBitmap = loadSavedBitmap(params[0]);
                if (responseBitmap != null) {
                    displayUri = "file://" + savedFilePaths.get(params[0].name());
                    return new Object[]{responseBitmap, null, params[0]};
                }
                // Shows the mask and the wait UI on the main thread before the slow upload and
                // request.
                publishProgress(1, params[0]);
                if (uploadedImage == null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    // JPEG at quality 95 is the only form of the source that is sent; it is
                    // encoded once per presenter, because later calls skip this while
                    // uploadedImage is set.
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 95, buffer);
                    uploadedImage = StyleApi.uploadImage(editView.getActivity(), buffer.toByteArray());
                }

                if (uploadedImage == null) {
                    return new Object[]{null, editView.getActivity().getString(R.string.make_photo_fail), params[0]};
                }

                // The first element is parsed as a JSON body holding code and message; the second
                // is passed to downloadBitmap as the result's location.
                String[] imageData = StyleApi.requestStyle(editView.getActivity(), uploadedImage, params[0].getStyleId());

                if (imageData != null && editView.getActivity() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(imageData[0]);
                        int code = jsonObject.getInt("code");
                        // On code 200 the result is downloaded, the animation is stopped, and the
                        // bitmap is written to disk only when the download returned one; a null
                        // download is returned as a null bitmap.
                        if (code == 200) {
                            responseBitmap = StyleApi.downloadBitmap(editView.getActivity(), imageData[1]);
                            publishProgress(2, null);
                            if (responseBitmap != null) {
                                saveFilteredBitmap(editView.getActivity(), params[0], responseBitmap);
                                displayUri = "file://" + savedFilePaths.get(params[0].name());
                            }
                            return new Object[]{responseBitmap, null, params[0]};
                        } else {
                            publishProgress(2, null);
                            // Other codes are logged as makeFilter_<code>_<message>. Code 4002
                            // with message InvalidTimeStamp.Expired maps to the time_error text,
                            // and every other code maps to make_photo_fail.
                            String errorMsg = jsonObject.getString("message");
                            EventLogger.logEvent(editView.getActivity(), "makeFilter_" + code + "_" + errorMsg);
                            if (code == 4002 && "InvalidTimeStamp.Expired".equals(errorMsg)) {
                                return new Object[]{null, editView.getActivity().getString(R.string.time_error), params[0]};
                            }
                            return new Object[]{null, editView.getActivity().getString(R.string.make_photo_fail), params[0]};
                        }
                    } catch (JSONException e) {
                        // A body without a readable code or message falls through to the generic
                        // failure below.
                        e.printStackTrace();
                    }
                }
                // Also reached when requestStyle returned null or the activity is gone.
                return new Object[]{null, editView.getActivity().getString(R.string.make_photo_fail), params[0]};
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // 1: show the loading UI, 2: the request finished
                int task = (int) values[0];
                if (task == 1) {
                    showFilterLoading((FilterCatalog.StyleItem) values[1]);
                } else if (task == 2) {
                    progressDrawable.cancelAnimation();
                }
            }

            @Override
            protected void onPostExecute(Object[] param) {
                super.onPostExecute(param);
                if (param[0] == null) {
                    // A failed upload or request has not stopped the progress animation yet.
                    progressDrawable.cancelAnimation();
                    Snackbar.make(editView.getSnackbarParent(), (String) param[1], Snackbar.LENGTH_LONG).show();
                } else {
                    Bitmap responseBitmap = (Bitmap) param[0];
                    FilterCatalog.StyleItem option = (FilterCatalog.StyleItem) param[2];
                    if (!option.isTemplate()) {
                        fitPreviewToBitmap(responseBitmap);
                    } else {
                        layoutPreview(option.getFrameRatio());
                    }
                    int[] previewSize = editView.getPreviewView().getSize();
                    FilterParams params = buildFilterParams(option, responseBitmap, previewSize[0], previewSize[1]);
                    editView.getPreviewView().showTable(responseBitmap, params, true);
                }
                // Runs on success and on failure alike, so the mask never stays up after a task
                // ends.
                resetLoadingState();
            }
        }.executeOnExecutor(executor, option);
    }

    public void unregisterVipReceiver() {
        editView.getActivity().unregisterReceiver(vipUpdateReceiver);
    }

    public void registerVipReceiver() {
        // Listens for the "vip_update_action" broadcast only.
        IntentFilter filter = new IntentFilter("vip_update_action");
        editView.getActivity().registerReceiver(vipUpdateReceiver, filter);
    }

    /**
     * Reads three intent extras: style_filter as a StyleItem enum name, uri, and
     * view_pager_position, which defaults to 0. Enum valueOf throws IllegalArgumentException for
     * an unknown name. The pages are built before the drawable, and the photo is decoded off the
     * main thread.
     */
    public void init() {
        BaseShareActivity.loadInterstitialAd(editView.getActivity());
        ReviewManager.getInstance().loadReviewInfo(editView.getActivity());
        String filterName = editView.getActivity().getIntent().getStringExtra("style_filter");
        imageUri = editView.getActivity().getIntent().getStringExtra("uri");
        int viewPageIndex = editView.getActivity().getIntent().getIntExtra("view_pager_position", 0);
        FilterCatalog.StyleItem defaultFilter = null;
        if (filterName != null) {
            defaultFilter = FilterCatalog.StyleItem.valueOf(filterName);
        }
        setupFilterPages(defaultFilter, viewPageIndex);
        // Created here only; showLoadingProgress and the filter task's callbacks use it, so a
        // filter click before init would find it null.
        progressDrawable = new ProgressDrawable();
        editView.getProgressView().setBackground(progressDrawable);

        displayUri = imageUri;
        setLoading(true);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // The bound 1200 is passed to the scaled decoder to keep the source bitmap small.
                return BitmapUtils.decodeScaledBitmap(editView.getActivity(), Uri.parse(imageUri), 1200);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap == null) {
                    // On failure only a toast appears; loading stays true and sourceBitmap stays
                    // null.
                    Toast.makeText(editView.getActivity(), R.string.photo_load_failed, Toast.LENGTH_LONG).show();
                } else {
                    fitPreviewToBitmap(bitmap);
                    setLoading(false);
                    ViewGroup.LayoutParams lp = editView.getPreviewView().getLayoutParams();
                    // A null style gives plain params whose table covers the whole preview.
                    editView.getPreviewView().showTable(bitmap, buildFilterParams(null, bitmap, lp.width, lp.height), true);
                    sourceBitmap = bitmap;
                    // Selects the default item on the page named by the intent; only 0 and 1 exist
                    // in pageViews.
                    pageViews.get(viewPageIndex).selectDefaultItem(true);
                }
            }
        }.execute();

        editView.getSaveButton().setOnClickListener(shareClickListener);
        editView.getTemplateFilterGuideButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editView.getTemplateFilterGuide().setVisibility(View.GONE);
            }
        });
        loadNativeAd();
    }

    /**
     * A paid filter that is still locked opens the VIP screen instead of being applied. The click
     * is logged by title in both cases. applyFilter is queued before the adapter's listener runs.
     */
    private void onFilterClicked(FilterAdapter adapter, View v) {
        // While the mask is showing, a filter request is in flight, so further clicks are
        // ignored.
        if (isMaskVisible()) {
            return;
        }

        if (editView.getTemplateFilterGuide().getVisibility() == View.VISIBLE) {
            editView.getTemplateFilterGuide().setVisibility(View.GONE);
        }

        FilterCatalog.StyleItem styleItem = (FilterCatalog.StyleItem) v.getTag();
        if (VipManager2.isPaidFilter(styleItem) && !VipManager2.isUnlockedFilter(styleItem)) {
            VipActivity.start(editView.getActivity(), "EditActivity");
        } else {
            applyFilter(styleItem);
            // Hands the click on to the listener the adapter exposes.
            adapter.getItemClickListener().onClick(v);
        }
        EventLogger.logFilterClick(editView.getActivity(), styleItem.getTitle());
    }

    /**
     * The intent's default filter is preselected only in the list that matches viewPageIndex; the
     * other list gets null.
     */
    private void setupFilterPages(FilterCatalog.StyleItem defaultFilter, int viewPageIndex) {
        AutoScrollRecyclerView allRecyclerView = new AutoScrollRecyclerView(editView.getActivity());
        LinearLayoutManager allLayoutManager = new LinearLayoutManager(editView.getActivity());
        allLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        allRecyclerView.setLayoutManager(allLayoutManager);
        allFilterAdapter = new FilterAdapter(editView.getActivity(), FilterCatalog.allStyles, allRecyclerView, allClickListener, viewPageIndex == 0 ? defaultFilter : null);
        allRecyclerView.setAdapter(allFilterAdapter);
        allRecyclerView.addItemDecoration(new SpacingDecoration());
        pageViews.add(allRecyclerView);

        AutoScrollRecyclerView thanksRecyclerView = new AutoScrollRecyclerView(editView.getActivity());
        LinearLayoutManager thanksLayoutManager = new LinearLayoutManager(editView.getActivity());
        thanksLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thanksRecyclerView.setLayoutManager(thanksLayoutManager);
        thanksFilterAdapter = new FilterAdapter(editView.getActivity(), FilterCatalog.thanksgivingStyles, thanksRecyclerView, thanksClickListener, viewPageIndex == 1 ? defaultFilter : null);
        thanksRecyclerView.setAdapter(thanksFilterAdapter);
        thanksRecyclerView.addItemDecoration(new SpacingDecoration());
        pageViews.add(thanksRecyclerView);

        // The pager always hands out the same two views; destroyItem only detaches a view from the
        // container, and it stays in pageViews for reuse.
        editView.getViewPager().setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        // Tabs exist only after setupWithViewPager, so titles are set after it; tab 0 is "all" and
        // tab 1 is thanksgiving.
        editView.getViewPager().setCurrentItem(viewPageIndex);
        TabLayout tabLayout = editView.getTabLayout();
        tabLayout.setupWithViewPager(editView.getViewPager());
        tabLayout.getTabAt(0).setText(R.string.all);
        tabLayout.getTabAt(1).setText(R.string.thanksgiving);
    }

    /**
     * Ratio is height over width; for example an 800-wide, 600-tall bitmap gives 0.75.
     */
    private void fitPreviewToBitmap(Bitmap bitmap) {
        float ratio = bitmap.getHeight() / (float) bitmap.getWidth();
        layoutPreview(ratio);
    }

    /**
     * Usable width is the screen width less 10 dp on each side. Usable height is the screen height
     * less the action bar, the edit menu, the filter tab and the blank dimension, then 15 dp top
     * and bottom. The action bar counts as 0 when the theme does not define its size.
     */
    private void layoutPreview(float ratio) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (editView.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    editView.getActivity().getResources().getDisplayMetrics());
        }
        int screenWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dipToPxRound(10) * 2;
        int screenHeight = Math.round(ScreenUtils.getScreenHeight()
                - actionBarHeight
                - editView.getActivity().getResources().getDimension(R.dimen.edit_menu_height)
                - editView.getActivity().getResources().getDimension(R.dimen.filter_tab_height)
                - editView.getActivity().getResources().getDimension(R.dimen.edit_blank));
        screenHeight -= ScreenUtils.dipToPxRound(15) * 2;
        int[] size = computePreviewSize(ratio, screenWidth, screenHeight);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editView.getPreviewView().getLayoutParams();
        lp.width = size[0];
        lp.height = size[1];
        editView.getPreviewView().setLayoutParams(lp);
        // Keeps the preview's own size in step with its layout params; buildFilterParams later
        // reads it through getSize.
        editView.getPreviewView().setSize(lp.width, lp.height);
    }

    /**
     * Ratios up to 1 (wide or square) go to fitHeightWidth and taller ones to fitWidthHeight. Both
     * receive the bounds and a nominal size maxWidth wide and maxWidth × ratio tall; for example
     * ratio 0.75 with maxWidth 1000 gives 1000 × 750.
     */
    public static int[] computePreviewSize(float ratio, int maxWidth, int maxHeight) {
        int[] size;
        if (ratio <= 1) {
            size = ScreenUtils.fitHeightWidth(maxWidth, maxHeight, maxWidth, maxWidth * ratio);
        } else {
            size = ScreenUtils.fitWidthHeight(maxWidth, maxHeight, maxWidth, maxWidth * ratio);
        }
        return size;
    }

    /**
     * Scales by the larger of the two ratios so the bitmap covers the whole table, then shifts it
     * so the overflow is cut evenly on both sides. Example: a 498 × 298 table grows to 500 × 300;
     * a 1000 × 500 bitmap gives y 0.6 and x 0.5, so 0.6 scales it to 600 × 300, and x moves by −50
     * while y moves by 0.
     */
    private void centerCropMatrix(float tableWidth, float tableHeight, Bitmap bitmap, Matrix matrix) {
        tableWidth += 2f;
        tableHeight += 2f;
        float yRatio = tableHeight / bitmap.getHeight();
        float xRatio = tableWidth / bitmap.getWidth();
        float ratio = Math.max(yRatio, xRatio);
        matrix.postScale(ratio, ratio);
        RectF imageRectF = new RectF();
        imageRectF.right = bitmap.getWidth();
        imageRectF.bottom = bitmap.getHeight();
        RectF dstRectF = new RectF();
        matrix.mapRect(dstRectF, imageRectF);
        matrix.postTranslate(-(dstRectF.right - tableWidth) / 2f, -(dstRectF.bottom - tableHeight) / 2);

    }

    /**
     * Initialized during construction, so it exists before init passes it to the "all" adapter.
     */
    private final View.OnClickListener allClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    onFilterClicked(allFilterAdapter, v);
                }
            };

    private final View.OnClickListener thanksClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    onFilterClicked(thanksFilterAdapter, v);
                }
            };


    /**
     * The event is not consulted; the result is just the loading flag.
     */
    public boolean isLoading(MotionEvent event) {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The mask goes up first, so onFilterClicked rejects clicks from then on. When the template
     * guide is shown, the progress animation is always used and the ad path is never taken.
     */
    public void showFilterLoading(FilterCatalog.StyleItem filter) {
        editView.getMask().setVisibility(View.VISIBLE);
        if (shouldShowTemplateFilterGuide(filter)) {
            editView.getTemplateFilterGuide().setVisibility(View.VISIBLE);
            showLoadingProgress();
            GridPrefs.hideTemplateFilter(editView.getActivity());
        } else {
            // The native ad replaces the progress animation only when one is loaded, at least
            // 30000 ms (30 s) have passed since the last one was hidden, and the user is not VIP.
            // adHiddenTime starts at 0, so the first loaded ad passes the time check.
            if (nativeAd != null && System.currentTimeMillis() - adHiddenTime > 30000 && !VipManager2.isVip()) {
                bindNativeAd(nativeAd);
            } else {
                showLoadingProgress();
            }
        }
    }

    /**
     * Every optional asset that is missing is hidden; INVISIBLE keeps its layout space, while a
     * missing icon uses GONE. setNativeAd comes last, after all asset views are registered on the
     * ad view.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd) {
        editView.getAdContainer().setVisibility(View.VISIBLE);
        final UnifiedNativeAdView adView = editView.getNativeAdView();
        adView.setVisibility(View.VISIBLE);
        TextView headline = adView.findViewById(R.id.ad_headline);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        public GlideLoaderView icon;
        public View lockIcon;
        public TextView nameLabel;
        public View freeTodayBadge;

        public FilterViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            lockIcon = view.findViewById(R.id.lock);
            nameLabel = view.findViewById(R.id.name);
            freeTodayBadge = view.findViewById(R.id.free_today);
        }
    }

    /**
     * selectedStyle is fixed by the constructor, so only the default style passed in is ever
     * reported selectable.
     */
    public static class FilterAdapter extends AutoScrollRecyclerView.SelectableAdapter<FilterViewHolder> {

        private FilterCatalog.StyleItem[] filterStyles;
        private Context context;
        private ViewGroup.LayoutParams itemLayoutParams;
        private View.OnClickListener filterClickListener;
        private FilterCatalog.StyleItem selectedStyle;

        public FilterAdapter(Context context, FilterCatalog.StyleItem[] filterStyles, AutoScrollRecyclerView recyclerView, View.OnClickListener filterClickListener, FilterCatalog.StyleItem defaultStyle) {
            this.context = context;
            this.selectedStyle = defaultStyle;
            itemLayoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.filterClickListener = filterClickListener;
            this.filterStyles = filterStyles;
            this.attach(recyclerView, null);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            // The plain tag holds the filter item that onFilterClicked casts back; the position
            // tag holds the adapter position.
            holder.itemView.setTag(filterStyles[position]);
            holder.itemView.setTag(R.id.position, position);
            holder.itemView.setSelected(isSelected(position));
            holder.nameLabel.setText(filterStyles[position].getTitle());
            holder.icon.loadRoundedImage(FilterCatalog.getIcon(filterStyles[position]), R.drawable.bg_item_pre, 10);
            // A paid, unlocked filter shows the free-today badge; a paid, locked one shows the
            // lock; a free filter shows neither.
            if (VipManager2.isPaidFilter(filterStyles[position])) {
                if (VipManager2.isUnlockedFilter(filterStyles[position])) {
                    holder.freeTodayBadge.setVisibility(View.VISIBLE);
                    holder.lockIcon.setVisibility(View.GONE);
                } else {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    holder.freeTodayBadge.setVisibility(View.GONE);
                }
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.freeTodayBadge.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isItemSelectable(int position) {
            return filterStyles[position].equals(selectedStyle);
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the shared params (wrap width, match height) are set
            // explicitly on each item.
            View itemView = LayoutInflater.from(context).inflate(R.layout.recycler_view_edit_filter_item, null);
            itemView.setOnClickListener(filterClickListener);
            itemView.setLayoutParams(itemLayoutParams);
            return new FilterViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return filterStyles.length;
        }
    }

    /**
     * Puts 10 dp before every item and another 10 dp after the last; with three items, each gap
     * and both ends measure 10 dp.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration() {
            spacing = ScreenUtils.dipToPxRound(10);
            ScreenUtils.isRtl();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                outRect.right = spacing;
            }
            outRect.left = spacing;
        }
    }

    /**
     * Writes <enum name>.jpg at JPEG quality 95 into the app's external "temp" directory, so
     * running the same filter again overwrites its earlier file. The path is recorded afterwards
     * for loadSavedBitmap.
     */
    public void saveFilteredBitmap(Context context, FilterCatalog.StyleItem filter, Bitmap filterBitmap) {
        String filePath = context.getExternalFilesDir("temp").getAbsolutePath();
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, filter.name() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                filterBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        savedFilePaths.put(filter.name(), file.getAbsolutePath());
    }

    /**
     * By default the table covers the unit rectangle. A template gets its own fractional table
     * rect, and its crop matrix is built for the table's pixel size: the preview size times the
     * rect's width and height. For example a 1000 × 1200 preview with a 0.8 × 0.5 rect gives 800 ×
     * 600.
     */
    private FilterParams buildFilterParams(FilterCatalog.StyleItem styleItem, Bitmap bitmap, int tableWidth, int tableHeight) {
        FilterParams params = new FilterParams();
        params.setTableRect(new RectF(0, 0, 1f, 1f));
        if (styleItem != null) {
            if (styleItem.isTemplate()) {
                params.setTableRect(styleItem.getTableRect());
                params.setTemplateFrame(styleItem.getTemplateFrame());
                Matrix matrix = new Matrix();
                centerCropMatrix(tableWidth * styleItem.getTableRect().width(), tableHeight * styleItem.getTableRect().height(), bitmap, matrix);
                params.setMatrix(matrix);
                params.setTemplateStyle(styleItem.getTemplateStyle());
            }
        }
        return params;
    }
}
