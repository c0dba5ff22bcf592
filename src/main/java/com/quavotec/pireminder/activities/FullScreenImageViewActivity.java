package com.quavotec.pireminder.activities;

import app.rules.adapter.FullScreenImagePagerAdapter;
import app.ui.BaseActivity;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.quavotec.pireminder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shows images full screen, one page each (FullScreenImagePagerAdapter, whose pages share and save
 * them): the "images" extra (paths or URLs) from index "position", or the intent's data alone.
 */
public class FullScreenImageViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image_view);

        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        if (images == null) {
            images = new ArrayList<>();
            if (getIntent().getData() != null) {
                images.add(getIntent().getData().toString());
            }
        }
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FullScreenImagePagerAdapter(this, images));
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    /**
     * Pages are not zoomed here, so paging is never locked and the pages keep their buttons.
     */
    public boolean isPagingLocked() {
        return false;
    }

    /**
     * The name a saved or shared image is written under: the current time.
     */
    public String getFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
