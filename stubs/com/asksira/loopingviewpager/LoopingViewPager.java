// Small replacement for the looping view pager library (not served by any registry): a ViewPager
// that auto-plays, wraps from the last page back to the first and reports pages to an indicator.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class LoopingViewPager extends ViewPager {

    /**
     * Told which page an indicator should show.
     */
    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    /**
     * Fixed at 5000 ms, and attrs reach only ViewPager, unlike the library, which reads its scroll
     * interval, auto-scroll and infinite settings from XML attributes.
     */
    private final int interval = 5000;
    private boolean autoScroll = true;
    private boolean attached;
    private IndicatorPageChangeListener indicatorPageChangeListener;

    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            final int count = getIndicatorCount();
            if (count > 1) {
                // Past the last page this smooth-scrolls back over every page to 0, where the
                // library's infinite mode steps onto padding pages and jumps silently.
                setCurrentItem((getCurrentItem() + 1) % count, true);
            }
            scheduleAutoScroll();
        }
    };

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorProgress(position, positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorPageChange(position);
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // a new set of pages starts a full interval from now
        scheduleAutoScroll();
    }

    /**
     * The number of real pages: the adapter's count, 0 without an adapter.
     */
    public int getIndicatorCount() {
        final PagerAdapter adapter = getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        indicatorPageChangeListener = listener;
    }

    public void pauseAutoScroll() {
        autoScroll = false;
        removeCallbacks(autoScrollTask);
    }

    public void resumeAutoScroll() {
        autoScroll = true;
        scheduleAutoScroll();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(autoScrollTask);
        super.onDetachedFromWindow();
    }

    /**
     * (Re)starts the countdown to the next page; only while auto-play is on and the view is
     * attached.
     */
    private void scheduleAutoScroll() {
        removeCallbacks(autoScrollTask);
        if (autoScroll && attached) {
            postDelayed(autoScrollTask, interval);
        }
    }
}
