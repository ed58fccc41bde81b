/*
 * Renders the user's styled photo at export size, saves it to the gallery and offers share and
 * navigation actions, with review and interstitial-ad prompts. start() puts the style, style item
 * and edit-view size into static fields and launches the activity, which closes at once if no
 * style was set. onCreate starts a background task that decodes the source, remaps the edit matrix
 * to output size, renders off-screen through TableView, shows a preview and saves the image.
 * Interstitial loading and showing share one process-wide counter capped by maxInterstitialShows.
 */
package com.prinetro.style_transfer.moudle.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prinetro.style_transfer.MainActivity;
import com.prinetro.style_transfer.MainApplication;
import com.prinetro.style_transfer.analytics.EventLogger;
import com.prinetro.style_transfer.data.FilterCatalog;
import com.prinetro.style_transfer.data.FilterParams;
import com.prinetro.style_transfer.g.ReviewManager;
import com.prinetro.style_transfer.h.BitmapUtils;
import com.prinetro.style_transfer.h.ImageSaver;
import com.prinetro.style_transfer.h.ScreenUtils;
import com.prinetro.style_transfer.moudle.BaseActivity;
import com.prinetro.style_transfer.moudle.edit.EditPresenter;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.vip.VipActivity;
import com.prinetro.style_transfer.moudle.vip.VipManager2;
import com.prinetro.style_transfer.view.TableView;

import photo.edit.style.transfer.R;

public class BaseShareActivity extends BaseActivity {

    /**
     * Filled by the background save; stays null if saving gives no URI, which keeps the share
     * button disabled.
     */
    private Uri shareUri;

    private TextView statusText;
    private View rootView;
    private ImageView previewImage;
    private String sourceUri;

    /**
     * These statics are written by start() and read by onCreate and its background task; they are
     * shared by all instances, so the latest call to start() wins.
     */
    private static float ratio;
    private static float editWidth;
    private static float editHeight;
    private static FilterParams style;
    private static FilterCatalog.StyleItem styleItem;
    public static InterstitialAd interstitial;
    /**
     * Cap shared by loadInterstitialAd and showInterstitial; once reached, neither loads nor shows
     * an ad.
     */
    public static long maxInterstitialShows = 3;
    /**
     * Counts interstitial shows for the whole process; once it reaches maxInterstitialShows,
     * nothing is shown or loaded.
     */
    private static long interstitialShownCount = 0;

    /**
     * Skips VIP users and stops at maxInterstitialShows; a show is counted only when
     * interstitial.isLoaded() is true.
     */
    private void showInterstitial() {

        if (VipManager2.isVip()) {
            return;
        }
        
        if (interstitialShownCount < maxInterstitialShows) {
            if (interstitial != null) {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                    interstitialShownCount++;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Without a style from start() there is nothing to render, so the screen closes.
        if (style == null) {
            finish();
            return;
        }
        if (styleItem!=null){
            EventLogger.logStyleSelected(this,styleItem.getTitle());
        }

        sourceUri = getIntent().getStringExtra("uri");
        statusText = findViewById(R.id.text);
        statusText.setText(R.string.saving);
        previewImage = findViewById(R.id.image);
        rootView = findViewById(R.id.root);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.edit_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BaseShareActivity.this, BaseGalleryActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        findViewById(R.id.back_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BaseShareActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpg");
                // Enabled once the background save has given shareUri.
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                startActivity(shareIntent);
            }
        });

        // Disabled until onPostExecute knows whether a shareUri exists, so the share intent never
        // goes out before the save has run.
        findViewById(R.id.share).setEnabled(false);
        new AsyncTask<Void, Bitmap, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                // The source is decoded at 1200 as its size limit, and that same limit is passed
                // for the preview size, so render size tracks the decode size.
                Bitmap src = BitmapUtils.decodeScaledBitmap(BaseShareActivity.this,
                        Uri.parse(sourceUri), 1200);
                int[] size = EditPresenter.computePreviewSize(ratio, 1200, 1200);
                // The edit matrix is rewritten for output size on the clone, leaving the static
                // style object itself unchanged.
                FilterParams outputStyle = style.clone();
                outputStyle.setMatrix(
                        computeMatrix(editWidth, editHeight, src.getWidth(), src.getHeight(),
                                outputStyle.getMatrix(), size[0], size[1], src.getWidth(),
                                src.getHeight()));
                // Draws the styled result at the computed size, then passes it on as a progress
                // value so the preview appears before the gallery save finishes.
                Bitmap bitmap = renderBitmap(BaseShareActivity.this, size[0], size[1], src, outputStyle);
                publishProgress(bitmap);
                shareUri = ImageSaver.saveBitmapToGallery(BaseShareActivity.this, bitmap);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                // Shown when the task ends whatever the outcome; only the share button reflects
                // whether a URI was obtained.
                statusText.setText(R.string.saved);
                findViewById(R.id.share).setEnabled(shareUri != null);
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.finish_image).setVisibility(View.VISIBLE);
            }

            @Override
            protected void onProgressUpdate(Bitmap... values) {
                previewImage.setImageBitmap(values[0]);
                int imageWidth;
                int imageHeight;
                // Fits the preview so its longer side is 200dp. Example: a 1200x900 bitmap with
                // 200dp = 400px gives width 400 and height 900*400/1200 = 300.
                if (values[0].getWidth() >= values[0].getHeight()) {
                    imageWidth = ScreenUtils.dipToPxRound(200.0F);
                    imageHeight = Math.round((float) values[0].getHeight() * imageWidth / values[0].getWidth());
                } else {
                    imageHeight = ScreenUtils.dipToPxRound(200.0F);
                    imageWidth = Math.round((float) values[0].getWidth() * imageHeight / values[0].getHeight());
                }

                ViewGroup.LayoutParams params = previewImage.getLayoutParams();
                params.width = imageWidth;
                params.height = imageHeight;
            }
        }.execute();

        // Only one prompt per visit: the review flow when review info is ready, otherwise an
        // interstitial.
        if (ReviewManager.getInstance().hasReviewInfo()) {
            ReviewManager.getInstance().requestReview(this);
        } else {
            showInterstitial();
        }

        // Recorded on every visit, separately from which prompt was shown.
        ReviewManager.getInstance().recordSaveCount(this);

        findViewById(R.id.unlock_all_styles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VipActivity.start(BaseShareActivity.this, "ShareActivity");
            }
        });
    }

    /**
     * Launches the share screen for the image at uri and records the style, style item and
     * edit-view size for it. ratio is height over width, e.g. a 1000x750 edit view gives 0.75,
     * used later to size the render.
     */
    public static void start(Context context, String uri, FilterParams s,
                             FilterCatalog.StyleItem item,
                             float width, float height) {
        Intent i = new Intent(context, BaseShareActivity.class);
        // NEW_TASK lets a context that is not an Activity start this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("uri", uri);
        context.startActivity(i);

        // Assigned right after startActivity; onCreate reads these values, so they must be set
        // before the new activity is created.
        style = s;
        styleItem = item;
        editWidth = width;
        editHeight = height;
        ratio = editHeight / editWidth;
    }

    /**
     * Creates the ad object once, then requests a load on every call while not VIP and under
     * maxInterstitialShows.
     */
    public static void loadInterstitialAd(Activity context) {
        if (VipManager2.isVip()) {
            return;
        }
        if (interstitialShownCount < maxInterstitialShows) {
            if (interstitial == null) {
                interstitial = new InterstitialAd(context);
                interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                // After the user closes an interstitial, the application's app-open ad is shown.
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        MainApplication.getInstance().showAppOpenAd();
                    }
                });
            }
            // A fresh load is requested on each call, including when an ad object already exists.
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Builds a TableView that is never attached to a window, so the exact measure and layout are
     * what give it its size; drawing it onto an ARGB_8888 bitmap of width by height yields the
     * rendered output.
     */
    private Bitmap renderBitmap(Context context, int width, int height,
                                Bitmap src, FilterParams style) {
        TableView adjusterView = new TableView(context, true);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, height);
        adjusterView.setLayoutParams(params);
        adjusterView.setSize(width, height);
        adjusterView.showTable(src, style, false);

        adjusterView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        adjusterView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        adjusterView.draw(new Canvas(bitmap));

        return bitmap;
    }

    /**
     * Converts a matrix set up in an edit view of viewWidth by viewHeight into one for a target
     * canvas of targetWidth by targetHeight; a null matrix gives null. First the image's top-left,
     * mapped through the edit matrix, is scaled into target coordinates. Then a full matrix is
     * built: source to original scale, the edit matrix, and a scale from view to target about the
     * view centre. Finally the full matrix is shifted so the image's top-left lands on that scaled
     * point.
     */
    private Matrix computeMatrix(float viewWidth, float viewHeight,
                                 int originalWidth, int originalHeight,
                                 Matrix matrix,
                                 float targetWidth, float targetHeight, int srcWidth, int srcHeight) {
        if (matrix == null) {
            return null;
        }
        Matrix fullMatrix = new Matrix();
        RectF original = new RectF();
        RectF mapped = new RectF();
        original.right = originalWidth;
        original.bottom = originalHeight;

        matrix.mapRect(mapped, original);
        // Example: view 1000x750, target 1200x900, edit matrix a pure translation of (100, 50):
        // transX = 100/1000*1200 = 120 and transY = 50/750*900 = 60.
        float transX = mapped.left / viewWidth * targetWidth;
        float transY = mapped.top / viewHeight * targetHeight;

        // Maps source pixels to the size the edit matrix expects; the share task passes the
        // decoded size for both pairs, which gives a scale of 1.
        fullMatrix.postScale(originalWidth / (float) srcWidth,
                originalHeight / (float) srcHeight);
        fullMatrix.postConcat(matrix);

        float scaleX = targetWidth / viewWidth;
        float scaleY = targetHeight / viewHeight;
        // Scaling about the view centre moves the image. In the example, left edge 100 becomes 500
        // + (100 - 500) * 1.2 = 20.
        fullMatrix.postScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);

        original.left = 0;
        original.top = 0;
        original.right = srcWidth;
        original.bottom = srcHeight;
        fullMatrix.mapRect(mapped, original);

        // Moves the mapped top-left onto (transX, transY); in the example 120 - 20 = 100, so the
        // left edge ends at 120, matching the proportional offset.
        fullMatrix.postTranslate(transX - mapped.left, transY - mapped.top);
        return fullMatrix;
    }
}
