/*
 * Shows a list of prebuilt views as swipeable pages in a ViewPager2, with a row of dots under it
 * and optional automatic advance. Each item is wrapped once in a FrameLayout page, and the adapter
 * hands those same page views to its holders instead of creating views per holder. A page
 * selection repaints the dots and reschedules the advance Runnable, which is also scheduled on
 * attach and removed on detach, so at most one advance is pending. onMeasure works out the pager's
 * size from its pages before the normal LinearLayout measure.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.PlotlineFlowController.ActionListener;

// Swipeable pages with dots below and auto-advance every carouselSettings.flipInterval ms
public class PlotlineCarousel extends LinearLayout {
    /**
     * One page per item, in item order; an index here is both the adapter position and the view
     * type.
     */
    public final List<FrameLayout> pages = new ArrayList<>();
    public final ViewPager2 pager;
    public final LinearLayout indicator;
    /**
     * Delay in ms between automatic page changes; zero or less turns auto-advance off.
     */
    public final int flipInterval;
    /**
     * Moves to the next page with a smooth scroll and wraps from the last page to the first, e.g.
     * with 3 pages, current 2 becomes (2+1)%3 = 0. The page selection this causes reschedules the
     * Runnable, which keeps the cycle going.
     */
    public final Runnable advance = new Runnable() {
        @Override
        public void run() {
            pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size(), true);
        }
    };

    public PlotlineCarousel(Context context, StepLayout stepLayout, List<View> items, FlowStep step, ActionListener actionListener,
                            boolean isFrameLayout, boolean shouldDismiss) {
        super(context);
        setOrientation(VERTICAL);
        flipInterval = stepLayout.carouselSettings.flipInterval;
        for (View item : items) {
            FrameLayout page = new FrameLayout(context);
            // MATCH_PARENT on both sides, because ViewPager2 requires every page to fill the
            // pager.
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // frameParams keeps the item's own size and margins and centres it in the page.
            page.addView(item, DimensionUtils.frameParams(item, Gravity.CENTER));
            pages.add(page);
        }

        pager = new ViewPager2(context);
        // Asks ViewPager2 to keep as many pages on each side of the current one as there are
        // pages, so every page stays laid out.
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The stored page view itself becomes the holder's view. A view can have only one
                // parent, so it is first removed from any parent it is still attached to.
                FrameLayout page = pages.get(viewType);
                if (page.getParent() != null) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                return new RecyclerView.ViewHolder(page) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return pages.size();
            }
        });
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER);
        // Dots are added only for two or more pages; with one page or none the indicator is never
        // attached and showDots finds no children.
        if (pages.size() > 1) {
            LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indicatorParams.topMargin = DimensionUtils.dpToPx(8);
            addView(indicator, indicatorParams);
            for (int i = 0; i < pages.size(); i++) {
                View dot = new View(context);
                LayoutParams dotParams = new LayoutParams(DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(6));
                dotParams.setMargins(DimensionUtils.dpToPx(3), 0, DimensionUtils.dpToPx(3), 0);
                indicator.addView(dot, dotParams);
            }
        }
        // Both manual swipes and automatic advances land here, so the timer restarts on every page
        // change and a swipe delays the next flip by a full interval.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showDots(position);
                scheduleAdvance();
            }
        });
        // Paints the first dot as current before any page-change callback has arrived.
        showDots(0);
    }

    /**
     * Gives each dot a new oval drawable, dark grey at the given position and light grey
     * elsewhere; a position outside the dot range leaves every dot light.
     */
    public void showDots(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.DKGRAY : Color.LTGRAY);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    public void scheduleAdvance() {
        removeCallbacks(advance);
        // Posts only with a positive interval, more than one page and an attached view. The
        // removeCallbacks before it means repeated calls still leave a single pending advance.
        if (flipInterval > 0 && pages.size() > 1 && isAttachedToWindow()) {
            postDelayed(advance, flipInterval);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the pending advance keeps the pager from being changed while detached.
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    // ViewPager2 pages must fill the pager, so a wrap-content pager is sized to its largest page
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int available = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        int maxWidth = 0;
        int maxHeight = 0;
        for (FrameLayout page : pages) {
            // Each page is measured at the available width in the parent's width mode and at
            // unbounded height, e.g. pages 120 px and 200 px tall give a 200 px pager.
            page.measure(MeasureSpec.makeMeasureSpec(available, widthMode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            maxWidth = Math.max(maxWidth, page.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, page.getMeasuredHeight());
        }
        LayoutParams pagerParams = (LayoutParams) pager.getLayoutParams();
        // An exact parent width lets the pager fill it; otherwise the pager takes the widest
        // page's width.
        pagerParams.width = widthMode == MeasureSpec.EXACTLY ? ViewGroup.LayoutParams.MATCH_PARENT : maxWidth;
        // With an exact height, weight 1 gives the pager whatever space the dots leave; otherwise
        // it gets the tallest page's height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            pagerParams.height = 0;
            pagerParams.weight = 1;
        } else {
            pagerParams.height = maxHeight;
        }
        // The params are changed before this call so that LinearLayout measures the pager with
        // them in the same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
