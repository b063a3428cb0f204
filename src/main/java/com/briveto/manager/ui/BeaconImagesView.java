package com.briveto.manager.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briveto.manager.R;
import com.briveto.manager.data.BeaconData;
import com.briveto.manager.data.BeaconFloorplan;
import com.briveto.manager.data.BeaconPhoto;
import com.briveto.manager.support.RelativeLayoutView;

import java.util.ArrayList;
import java.util.List;

/**
 * BeaconImagesView is a RelativeLayoutView containing a ViewPager and a PageDotsView that shows
 * the images used to identify this beacon.
 */
public class BeaconImagesView extends RelativeLayoutView {
    //
    // Children and instance variables
    //

    private ViewPager mPageView;
    private PageDotsView mDotsView;
    private List<View> mViews;

    //
    // Construction
    //

    public BeaconImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // View lifecycle
    //

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        // Setup the views
        mViews = new ArrayList<>(10);

        mPageView = (ViewPager)findViewById(R.id.beaconimages_pagerview);
        // Page gap of 10dp converted to pixels and rounded; at density 3 that is 30.5, truncated
        // to 30.
        mPageView.setPageMargin((int)(10 * UI.displayDensity(getContext()) + 0.5f));
        mPageView.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The pager shows exactly the views in mViews, including the two wrap-around
                // copies when there are several images.
                return mViews.size();
            }

            @Override
            public boolean isViewFromObject(final View view, final Object object) {
                // Each page's key object is its view, because instantiateItem returns the view
                // itself.
                return view == object;
            }

            @Override
            public int getItemPosition(final Object object) {
                // setBeaconData builds all new views, so no attached page keeps its place.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                // Views are built ahead of time in setBeaconData; the adapter only attaches and
                // detaches them and never creates any.
                View view = mViews.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(final ViewGroup container, final int position, final Object object) {
                container.removeView((View)object);
            }
        });
        mPageView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // The jump to the matching real page is made only once scrolling settles, so it
                // happens without animation and is not seen mid-swipe.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int position = mPageView.getCurrentItem();
                    // Number of real images; mViews also holds a copy of the last image at index 0
                    // and a copy of the first at index count + 1.
                    int count = mViews.size() - 2;
                    if (position == 0) {
                        // Settling on the leading copy of the last image moves to the real last
                        // image. With 3 images, page 0 becomes page 3.
                        position += count;
                        mDotsView.setSelected(position - 1);
                        mPageView.setCurrentItem(position, false);
                    }
                    else if (position == count + 1) {
                        // Settling on the trailing copy of the first image moves to the real first
                        // image. With 3 images, page 4 becomes page 1.
                        position -= count;
                        mDotsView.setSelected(position - 1);
                        mPageView.setCurrentItem(position, false);
                    }
                    else {
                        // Dots are numbered from 0 and skip the leading copy, so dot = page - 1.
                        mDotsView.setSelected(position - 1);
                    }
                }
            }
        });

        // Assigned after the listener is registered; the listener only reads it once a scroll
        // happens.
        mDotsView = (PageDotsView)findViewById(R.id.beaconimages_dotsview);
    }

    //
    // Accessors
    //

    public ViewPager getViewPager() {
        return mPageView;
    }

    //
    // Behavior
    //

    public void setBeaconData(BeaconData beacon) {
        // Clear the views
        mViews.clear();

        // First, create a list of all images (floorplans then photos)
        List<Object> things = new ArrayList<>(10);
        // mViews is created in viewInflated, so this method must not run before inflation. Pages
        // are built in order: floorplan, then photo 1, then photo 2.
        if (beacon.getFloorplan() != null) {
            things.add(beacon.getFloorplan());
        }
        if (beacon.getPhoto1() != null) {
            things.add(beacon.getPhoto1());
        }
        if (beacon.getPhoto2() != null) {
            things.add(beacon.getPhoto2());
        }

        // Now decide whether we have placeholder images or not
        if (things.size() == 0) {
            // We have no images, so we will use the placeholder
            ImageView iv = new ImageView(getContext(), null);
            iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.no_image_3x));
            mViews.add(iv);
            // Dots are hidden for a single page because there is nothing to page between.
            mDotsView.setVisibility(View.INVISIBLE);
        }
        else if (things.size() == 1) {
            // We have one image, so we will just use it directly
            addThing(things.get(0));
            mDotsView.setVisibility(View.INVISIBLE);
        }
        else if (things.size() > 1) {
            // We have some real images, so add an extra one at the beginning and end to provide the
            // "wrap around" indefinite scroll.
            addThing(things.get(things.size() - 1));
            for (int i = 0; i < things.size(); i++) {
                addThing(things.get(i));
            }
            addThing(things.get(0));
            // Dots count only the real images. A floorplan and two photos give the pages P2, F,
            // P1, P2, F: 5 views and 3 dots.
            mDotsView.setCount(mViews.size() - 2);
            mDotsView.setVisibility(View.VISIBLE);
        }

        // Tell our view pager we changed, and if we have multiple images, go to the first one
        mPageView.getAdapter().notifyDataSetChanged();
        if (mViews.size() > 1) {
            // Page 1 is the first real image when wrap copies exist. A single page stays at 0.
            mPageView.setCurrentItem(1, false);
        }
    }

    private void addThing(Object thing) {
        // Anything that is neither a floorplan nor a photo adds no page.
        if (thing instanceof BeaconFloorplan) {
            addFloorplan((BeaconFloorplan)thing);
        }
        else if (thing instanceof BeaconPhoto) {
            addPhoto((BeaconPhoto)thing);
        }
    }

    // Creates a PinFloorplanView with the BeaconFloorplan image and pin, set once it is first laid out.
    private void addFloorplan(final BeaconFloorplan floorplan) {
        final PinFloorplanView floorplanView = new PinFloorplanView(getContext(), null);
        floorplanView.displayMode();
        UI.onFirstLayoutChange(floorplanView, new Runnable() {
            public void run() {
                floorplanView.setFloorplan(floorplan);
            }
        });

        // Wrap the floorplan view in a white container and set its LayoutParams here.
        RelativeLayout container = new RelativeLayout(getContext(), null);
        container.setBackgroundColor(Color.WHITE);
        container.addView(floorplanView);
        container.setGravity(Gravity.CENTER);
        floorplanView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mViews.add(container);
    }

    // Creates a MarkPhotoView with the BeaconPhoto image, set once it is first laid out.
    private void addPhoto(final BeaconPhoto photo) {
        final MarkPhotoView photoView = new MarkPhotoView(getContext(), null);
        photoView.setEnabled(false);
        UI.onFirstLayoutChange(photoView, new Runnable() {
            public void run() {
                photoView.setPhoto(photo);
            }
        });
        mViews.add(photoView);
    }
}
