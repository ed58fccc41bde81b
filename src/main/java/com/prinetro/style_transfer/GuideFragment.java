/*
 * Shows a four-page swipeable introduction made of plain image views, with four dot views that
 * track the current page. A continue button appears on the last page. onCreateView builds the
 * views and hands them to an inline PagerAdapter. It also adds a page listener that moves the
 * selected state between the dots. The continue button opens the VIP screen and pops the back
 * stack, which removes this fragment when it was added with addToBackStack, as MainActivity does.
 */
package com.prinetro.style_transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prinetro.style_transfer.moudle.BaseFragment;
import com.prinetro.style_transfer.moudle.vip.VipActivity;
import com.prinetro.style_transfer.view.GlideLoaderView;

import java.util.ArrayList;
import java.util.List;

import photo.edit.style.transfer.R;

public class GuideFragment extends BaseFragment {

    private View guideView;
    private View continueButton;
    private View point1;
    private View point2;
    private View point3;
    private View point4;
    /**
     * Always the dot that is currently selected, so a page change can clear it without checking
     * all four.
     */
    private View selectedPoint;

    /**
     * Holds one image view per entry of guideImages, in the same order; the adapter indexes both
     * lists by page position.
     */
    private List<ImageView> guideImageViews = new ArrayList<>();
    private static final int[] guideImages = {
            R.drawable.image_main_guide_1,
            R.drawable.image_main_guide_2,
            R.drawable.image_main_guide_3,
            R.drawable.image_main_guide_4
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        guideView = inflater.inflate(R.layout.fragment_main_guide, null);
        continueButton = guideView.findViewById(R.id.guide_continue);
        point1 = guideView.findViewById(R.id.point_1);
        point2 = guideView.findViewById(R.id.point_2);
        point3 = guideView.findViewById(R.id.point_3);
        point4 = guideView.findViewById(R.id.point_4);
        // The list is an instance field and onCreateView can run again for the same fragment, so
        // clearing it stops a second set of four views being appended.
        guideImageViews.clear();
        for (int i = 0; i < guideImages.length; i++) {
            // GlideLoaderView is used as a plain ImageView here; CENTER_CROP fills each page and
            // trims whatever overflows.
            ImageView iv= new GlideLoaderView(getActivity());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            guideImageViews.add(iv);
        }
        ViewPager viewPager = guideView.findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return guideImageViews.size();
            }

            // images are loaded lazily the first time a page is shown
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(guideImageViews.get(position));
                if (guideImageViews.get(position).getDrawable() == null) {
                    guideImageViews.get(position).setImageResource(guideImages[position]);
                }
                return guideImageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // This only detaches the view and its drawable stays set, so the check in
                // instantiateItem skips reloading when the page comes back.
                container.removeView(guideImageViews.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is keyed by its view itself, because instantiateItem returns the view
                // it added.
                return view == object;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clears the previous dot before selecting the new one, so exactly one dot stays
                // selected.
                selectedPoint.setSelected(false);
                if (position == 0) {
                    point1.setSelected(true);
                    selectedPoint = point1;
                } else if (position == 1) {
                    point2.setSelected(true);
                    selectedPoint = point2;
                } else if (position == 2) {
                    point3.setSelected(true);
                    selectedPoint = point3;
                } else if (position == 3) {
                    point4.setSelected(true);
                    selectedPoint = point4;
                    // the continue button appears on the last page
                    if (continueButton.getVisibility() != View.VISIBLE) {
                        // The visibility check makes the fade run only the first time page 3 is
                        // reached; swiping away and back leaves the button as it is.
                        continueButton.setVisibility(View.VISIBLE);
                        continueButton.animate()
                                .alpha(1f)
                                .setDuration(300L)
                                .start();
                    }
                }
            }
        });

        // onPageSelected is not called for the initial page, so page 0's dot is selected by hand.
        point1.setSelected(true);
        selectedPoint = point1;

        guideView.findViewById(R.id.guide_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VipActivity.start(getActivity(), "guide");
                // Removes the last back-stack entry, which is the guide itself when it was added
                // the way MainActivity adds it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return guideView;
    }
}
