/*
 * Shows the device's photos in a four-column grid, lets the user switch album through a panel that
 * slides in, and opens the editor for a tapped photo. Photos for the chosen album are read off the
 * main thread and handed to GalleryAdapter. The album list is read separately and used only for
 * the title and the panel. The activity is the panel's AlbumCallback, so the selection, the shared
 * album list and the arrow reset on close all pass through it. An interstitial ad shared by the
 * whole process is requested at creation, counted against a static cap and skipped for VIP users.
 */
package com.prinetro.style_transfer.moudle.gallery;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.prinetro.style_transfer.GridPrefs;
import com.prinetro.style_transfer.MainApplication;
import com.prinetro.style_transfer.h.ScreenUtils;
import com.prinetro.style_transfer.moudle.BaseActivity;
import com.prinetro.style_transfer.moudle.edit.EditActivity;
import com.prinetro.style_transfer.moudle.gallery.album.AlbumFragment;
import com.prinetro.style_transfer.moudle.gallery.media.Album;
import com.prinetro.style_transfer.moudle.gallery.media.MediaLoader;
import com.prinetro.style_transfer.moudle.gallery.media.Photo;
import com.prinetro.style_transfer.moudle.vip.VipManager2;
import com.prinetro.style_transfer.view.GlideLoaderView;

import java.util.List;

import photo.edit.style.transfer.R;

public class BaseGalleryActivity extends BaseActivity implements AlbumFragment.AlbumCallback {
    /**
     * Shared by every instance of this activity and by any caller of showInterstitialAd;
     * loadInterstitialAd creates it on first use.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Once interstitialShownCount reaches this cap, showInterstitialAd does nothing at all,
     * including loading another ad.
     */
    public static long maxInterstitialShows = 3;
    /**
     * Counts only ads actually shown, not load attempts; being static, it carries over across
     * activity instances for the life of the process.
     */
    private static long interstitialShownCount;
    protected ViewGroup rootLayout;
    /**
     * Passed unchanged to EditActivity.start together with viewPagerPosition; it is null when the
     * launching intent carried no such extra.
     */
    private String styleFilter;
    private int viewPagerPosition;
    private RecyclerView recyclerView;
    private GalleryAdapter photoAdapter;
    private TextView titleText;
    /**
     * One listener serves every grid cell; the cell itself arrives as v, and onPhotoClicked reads
     * the photo from its tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPhotoClicked(v);
        }
    };
    private View titleArrow;
    /**
     * Null until loadAlbums finishes or the panel stores a list through setAlbums; AlbumFragment
     * loads its own list when it finds null here.
     */
    private List<Album> albums;

    /**
     * Compared inside onAlbumSelected's result callback so that results from a load that has been
     * superseded are dropped.
     */
    private String selectedAlbumId;
    /**
     * Stays null unless startPulseAnimation found the tip enabled; a tap on the title hides the
     * circle only when it is set.
     */
    private View circleView;

    public static void launch(Context context, String styleFilter, int viewPagerPosition) {
        Intent intent = new Intent(context, BaseGalleryActivity.class);
        // NEW_TASK lets launch start the activity from a context that is not an activity, such as
        // the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("style_filter", styleFilter);
        intent.putExtra("view_pager_position", viewPagerPosition);
        context.startActivity(intent);
    }

    /**
     * Loads the album list off the main thread only to find the title for the saved album id; the
     * grid's photos come from onAlbumSelected instead.
     */
    private void loadAlbums() {
        new AsyncTask<Void, Void, List<Album>>() {

            @Override
            protected List<Album> doInBackground(Void... voids) {
                return MediaLoader.loadAlbums(BaseGalleryActivity.this);
            }

            @Override
            protected void onPostExecute(List<Album> albums) {
                BaseGalleryActivity.this.albums = albums;
                // If the saved id matches no album in the list, the title is left unchanged.
                if (selectedAlbumId != null) {
                    for (Album album : BaseGalleryActivity.this.albums) {
                        if (selectedAlbumId.equals(album.getBucketId())) {
                            titleText.setText(album.getName());
                            break;
                        }
                    }
                } else {
                    // if selectedAlbumId is null, which stands for album "Recent"
                    titleText.setText(R.string.recent);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The column count is fixed at four; GalleryAdapter's cell width formula also divides by four,
     * so both places must change together.
     */
    private void setupRecyclerView() {
        String albumId = GridPrefs.getGalleryAlbumId(getApplicationContext());
        final int column = 4;
        GridLayoutManager layoutManager = new GridLayoutManager(this, column);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(column));
        // Restores the album last chosen, as saved in GridPrefs; passing no Album leaves setting
        // the title to loadAlbums.
        onAlbumSelected(albumId, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_gallery);
        styleFilter = getIntent().getStringExtra("style_filter");
        viewPagerPosition = getIntent().getIntExtra("view_pager_position", 0);
        rootLayout = findViewById(R.id.root);
        titleArrow = findViewById(R.id.title_change);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = findViewById(R.id.title);
        recyclerView = findViewById(R.id.photo_recycler_view);
        // Must run after titleText and recyclerView are found, because onAlbumSelected writes to
        // both of them.
        setupRecyclerView();
        loadAlbums();
        findViewById(R.id.title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getSupportFragmentManager();
                // The tag doubles as the open-state check: a second tap on the title pops the
                // panel instead of stacking another one.
                if (fm.findFragmentByTag("album") == null) {
                    AlbumFragment albumFragment = new AlbumFragment();
                    // The callback is a plain field, so a fragment the system recreates lacks it;
                    // AlbumFragment handles that case by popping itself.
                    albumFragment.callback = BaseGalleryActivity.this;
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.container, albumFragment, "album");
                    albumFragment.setEnterTransition(TransitionInflater.from(BaseGalleryActivity.this).inflateTransition(R.transition.menu_layout_top_in));
                    albumFragment.setExitTransition(TransitionInflater.from(BaseGalleryActivity.this).inflateTransition(R.transition.menu_layout_top_out));
                    // The back-stack entry lets the back key or popBackStack close the panel;
                    // closing ends in onDestroyView, which calls onAlbumPanelClosed to turn the
                    // arrow back.
                    ft.addToBackStack(null);
                    ft.commit();
                    titleArrow.animate().rotation(180).setDuration(225);
                } else {
                    fm.popBackStack();
                }
                // Any tap on the title dismisses the pulsing tip, whether the panel is opening or
                // closing.
                if (circleView != null) {
                    circleView.setVisibility(View.GONE);
                }
            }
        });
        // Runs on every creation; if no ad has loaded yet, the call only starts a load, and a
        // later visit can show it.
        showInterstitialAd(this);
    }

    @Override
    public void onAlbumPanelClosed() {
        titleArrow.animate().rotation(0).setDuration(225);
    }

    /**
     * The VIP and cap checks come first, so when either applies nothing is shown or loaded. A
     * shown ad immediately triggers a load of the next one on the same instance. With the cap at
     * 3, the first three calls that find a loaded ad show it and raise the count to 1, 2 and 3; a
     * fourth call returns at the cap check.
     */
    public static void showInterstitialAd(Activity activity) {
        if (VipManager2.isVip()) {
            return;
        }
        if (interstitialShownCount >= maxInterstitialShows) {
            return;
        }
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            loadInterstitialAd(activity);
            interstitialShownCount++;
        } else {
            loadInterstitialAd(activity);
        }
    }

    /**
     * Pulses the tip circle between its current scale and 0.8; the first run plus 100 reversed
     * repeats of 500 ms last about 50 seconds. It is called after every photo load, so it restarts
     * on each album switch while the preference stays on.
     */
    private void startPulseAnimation() {
        if (!GridPrefs.isAlbumTipEnabled(this)) {
            return;
        }
        circleView = findViewById(R.id.circle);
        circleView.setVisibility(View.VISIBLE);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.8f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.8f);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(circleView, pvhX, pvhY);
        pulseAnimator.setRepeatCount(100);
        pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimator.setDuration(500);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.start();
    }

    @Override
    public List<Album> getAlbums() {
        return albums;
    }

    /**
     * The tapped cell's image must already hold a bitmap, or a snackbar appears and the user stays
     * in the gallery. The photo to edit comes from the tag set in onBindViewHolder, and its URI is
     * passed on as a string.
     */
    protected void onPhotoClicked(View view) {
        Drawable drawable = ((GlideLoaderView) view.findViewById(R.id.image)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            Snackbar.make(rootLayout, R.string.gallery_photo_load_fail, Snackbar.LENGTH_SHORT).show();
            return;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null) {
            Snackbar.make(rootLayout, R.string.gallery_photo_load_fail, Snackbar.LENGTH_SHORT).show();
            return;
        }
        EditActivity.start(this, ((Photo) view.getTag(R.id.photo_data)).getUri().toString(), styleFilter, viewPagerPosition);
    }

    /**
     * One InterstitialAd is created, bound to the application context, and reused for the whole
     * process. Every call issues a new load request on it.
     */
    private static void loadInterstitialAd(Activity activity) {
        // Keeps the application context of the first caller, so the ad object outlives any single
        // activity.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Each time an interstitial is dismissed, the application is asked to show its
                    // app-open ad.
                    MainApplication.getInstance().showAppOpenAd();
                }
            });
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onAlbumSelected(final String albumId, Album album) {
        selectedAlbumId = albumId;
        GridPrefs.setGalleryAlbumId(this, albumId);
        if (album != null) {
            titleText.setText(album.getName());
        }
        new AsyncTask<Void, String, List<Photo>>() {
            @Override
            protected List<Photo> doInBackground(Void... voids) {
                return MediaLoader.loadPhotos(BaseGalleryActivity.this, albumId);
            }

            @Override
            protected void onPostExecute(List<Photo> photos) {
                // An album chosen later has taken this one's place.
                if (!TextUtils.equals(albumId, selectedAlbumId)) {
                    return;
                }
                // The adapter is built once, on the first result; later albums swap its list and
                // redraw every cell.
                if (photoAdapter == null) {
                    photoAdapter = new GalleryAdapter(BaseGalleryActivity.this, itemClickListener, photos);
                    recyclerView.setAdapter(photoAdapter);
                } else {
                    photoAdapter.setPhotos(photos);
                    photoAdapter.notifyDataSetChanged();
                }
                startPulseAnimation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    /**
     * Binds Photo items to square cells, and each cell's tag carries its Photo for the click
     * handler.
     */
    public static class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {


        private List<Photo> photos;
        private View.OnClickListener clickListener;
        private Context context;
        private ViewGroup.LayoutParams layoutParams;
        private int itemSize;

        public GalleryAdapter(Context context, View.OnClickListener clickListener, List<Photo> photos) {
            this.context = context;
            this.photos = photos;
            this.clickListener = clickListener;
            // Four cells and five 2 dp gaps fill the screen width. For example, on a 1080 px
            // screen where 2 dp comes to 6 px, (1080 - 30) / 4 = 262.5, which rounds to 263 px.
            itemSize = Math.round((ScreenUtils.getScreenWidth() - ScreenUtils.dipToPxFloat(2) * 5) / 4);
            // Every cell this adapter creates shares this single LayoutParams instance.
            layoutParams = new ViewGroup.LayoutParams(itemSize, itemSize);
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(context).inflate(R.layout.recycler_view_gallery_item, null);
            root.setOnClickListener(clickListener);
            root.setLayoutParams(layoutParams);
            return new GalleryViewHolder(root);
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, int position) {
            Photo photo = photos.get(position);
            holder.image.loadUriImage(photo.getUri(), itemSize, itemSize, R.drawable.bg_item_pre);
            // Rebinding replaces the tag, so a recycled cell always reports the photo it currently
            // shows.
            holder.itemView.setTag(R.id.photo_data, photo);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        public void setPhotos(List<Photo> photos) {
            this.photos = photos;
        }
    }

    public static class GalleryViewHolder extends RecyclerView.ViewHolder {
        public GlideLoaderView image;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Sets vertical gaps only: every item gets top spacing and the items in the last row also get
     * bottom spacing; no horizontal offsets are set here.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;

        public GridSpacingDecoration(int spanCount) {
            this.spanCount = spanCount;
            this.spacing = ScreenUtils.dipToPxRound(2);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.top = spacing;
            // only the last row gets bottom spacing
            if (position / spanCount == (state.getItemCount() - 1) / spanCount) {
                outRect.bottom = spacing;
            } else {
                outRect.bottom = 0;
            }
        }
    }
}
