/*
 * Full-screen "What's New?" popup that shows a two-page carousel and closes when the skip text is
 * tapped. onCreate first runs the base setup and then removes the title and status bar before
 * inflating the layout. It binds the skip view, sets up the toolbar and feeds the carousel pages
 * from the layout array by position. The base class still provides the injected services and the
 * dialog strings.
 */
package com.landavo.base.v5.chastel;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.base.v5.R;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.util.List;

public class ChastelPopup extends CabsBaseActivity {
    CarouselView carouselView;

    @BindView(R.id.activity_chastel_skip)
    TextView skip;

    private List<ImageView> dots;
    LinearLayout activity_chastel_parent_view;

    private static final int NUM_PAGES = 1;

    private ViewPager mViewPager;

    AppEventLogger eventLogger;

    /**
     * Carousel position i inflates layout[i], so this array must have at least as many entries as
     * the page count set below.
     */
    int[] layout = {R.layout.activity_chastel_view_1,R.layout.activity_setuppaydefaultchastel};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this call has to stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_chastelpopup);
        // Must follow setContentView because the bound views are looked up in the inflated layout.
        // It also fills the base class's nullable coordinator layout and progress bar.
        ButterKnife.bind(this);


        Toolbar toolbar = findViewById(R.id.toolbar_chastel);
        toolbar.setVerticalFadingEdgeEnabled(true);
        setSupportActionBar(toolbar);
        // After setSupportActionBar the action bar is non-null. The up arrow is hidden, so the
        // skip text is the only way to close from the toolbar area.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("What's New?");

        toolbar.setVerticalFadingEdgeEnabled(true);

        activity_chastel_parent_view = findViewById(R.id.activity_chastel_parent_view);
        carouselView = findViewById(R.id.carouselView);
        // With 2 pages, positions 0 and 1 map to the two layout entries. Raising the count without
        // adding layouts makes setViewForPosition throw ArrayIndexOutOfBoundsException.
        carouselView.setPageCount(2);
        // The page indicator is filled opaque black.
        carouselView.setFillColor(Color.BLACK);
        carouselView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // On both pages the skip text is made visible, so it stays visible while the user
                // swipes.
                if (position == 0){
                    skip.setVisibility(View.VISIBLE);
                } else if (position == 1){
                    skip.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        carouselView.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(int position) {
                // With a null parent the root layout parameters of each page layout are ignored,
                // and the carousel sizes the page.
                return getLayoutInflater().inflate(layout[position], null);
            }

        });
    }

    @OnClick(R.id.activity_chastel_skip)
    public void doneClicked(){
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
