// Stand-in for CarouselView (com.synnapps), a widget no registry serves here: a small paged carousel
// (a ViewPager with a row of page dots) that asks its ViewListener for each page's View when the
// page is needed. It does not turn pages by itself.
package com.synnapps.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CarouselView extends FrameLayout {

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    private final PagerAdapter adapter;
    private int pageCount;
    private ViewListener viewListener;
    private int fillColor = Color.WHITE;

    /**
     * The attributes reach only FrameLayout in this stub, so XML settings for the carousel itself,
     * such as its fill colour or slide interval, have no effect here, whereas the library's
     * CarouselView reads its own attributes from them.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // Until there is a ViewListener to ask, the carousel has no pages.
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewListener == null ? 0 : pageCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = viewListener.setViewForPosition(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSelectedPage();
            }
        });
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        pagesChanged();
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        pagesChanged();
    }

    /** The colour of the dot of the page shown; the other dots are a faint shade of it. */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        showSelectedPage();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    private void pagesChanged() {
        adapter.notifyDataSetChanged();
        indicator.removeAllViews();
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            indicator.addView(new View(getContext()), params);
        }
        showSelectedPage();
    }

    private void showSelectedPage() {
        int faint = Color.argb(Color.alpha(fillColor) / 3, Color.red(fillColor), Color.green(fillColor),
                Color.blue(fillColor));
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == viewPager.getCurrentItem() ? fillColor : faint);
            indicator.getChildAt(i).setBackground(dot);
        }
    }
}
