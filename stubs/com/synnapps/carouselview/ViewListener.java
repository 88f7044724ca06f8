// Stand-in for CarouselView's ViewListener: makes the View of each carousel page.
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {

    View setViewForPosition(int position);
}
