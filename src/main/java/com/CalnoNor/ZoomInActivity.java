/*
 * Opens full screen and fills a ViewPager with one ImageView per URL from the "imgs" extra, then
 * jumps to the "Pos" page. The adapter builds an ImageView for each page as the pager asks for it,
 * and removes it again when the pager lets go of it.
 */
package com.CalnoNor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.CalnoNor.volley.AppController;

import java.util.ArrayList;

/**
 * The product images ("imgs") full screen, one a page, opened at "Pos".
 */
public class ZoomInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.zoom_in);

        ViewPager pager = (ViewPager) findViewById(R.id.zoom_pager);
        pager.setAdapter(new ZoomAdapter(getIntent().getStringArrayListExtra("imgs")));
        // A missing "Pos" opens the first image.
        pager.setCurrentItem(getIntent().getIntExtra("Pos", 0));
    }

    private class ZoomAdapter extends PagerAdapter {
        /**
         * URL list from the intent, indexed by page position; its size is the page count.
         */
        ArrayList<String> images;

        public ZoomAdapter(ArrayList<String> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so plain equality is
            // enough here.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(ZoomInActivity.this);
            // fit().centerInside() scales the whole image to the page without cropping; logo1
            // shows until it loads.
            AppController.getInstance().picasso.load(images.get(position)).fit().centerInside()
                    .placeholder(R.drawable.logo1).into(image);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Matches instantiateItem: the key object is the view that was added.
            container.removeView((View) object);
        }
    }
}
