/*
 * Shows a three-page, full-screen, portrait image guide with a skip label that appears and hides
 * as pages change. onCreate connects a ViewPager to GuidePagerAdapter, whose PlaceHolderFragment
 * pages each load an asset image chosen by their 1-based page number. Tapping the top layout or a
 * page image toggles the skip label. Page changes post showSkipRunnable, and on the middle page
 * also hideSkipRunnable, through one shared Handler. Skip either opens Connect after setting a
 * first-skip preference, or just finishes when the activity was started with a "From" extra.
 */
package com.torrodor.device;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrodor.ui.R;
import com.torrodor.viewpager.transforms.CubeOutTransformer;
import com.torrodor.viewpager.transforms.DefaultTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Guide extends FragmentActivity implements ActionBar.OnNavigationListener {

    private ViewPager viewPager;
    private int selectedPosition;
    /**
     * Static so that PlaceHolderFragment, a static nested class, can toggle it. Each onCreate
     * reassigns it, and both runnables null-check it before use.
     */
    private static TextView skipView;
    /**
     * Created while the activity is constructed on the main thread, so the runnables it runs touch
     * skipView on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * The list index is the navigation position: 0 is DefaultTransformer and 1 is
     * CubeOutTransformer. onCreate starts with index 0.
     */
    private final static ArrayList<TransformerItem> transformers = new ArrayList<TransformerItem>();

    static {
        transformers.add(new TransformerItem(DefaultTransformer.class));
        transformers.add(new TransformerItem(CubeOutTransformer.class));
    }

    /**
     * Stores FirstSkip=true in the private "TorroDor" preferences before leaving. REORDER_TO_FRONT
     * brings an existing Connect instance forward instead of stacking a new one. The transition
     * animation is suppressed and the guide closes.
     */
    private void openConnect(){
        getSharedPreferences("TorroDor", MODE_PRIVATE).edit().putBoolean("FirstSkip", true).apply();
        Intent intent = new Intent(Guide.this, Connect.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before setContentView, so the title and fullscreen
        // setup comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//screen always on

        setContentView(R.layout.allproj_viewpager);


        LinearLayout tempLyaout = (LinearLayout) findViewById(R.id.topLinLay);
        skipView = (TextView) findViewById(R.id.skipTxt);
        // A null "From" extra sends skip on to Connect. Any value makes skip simply close the
        // guide and return to the caller.
        final String from = getIntent().getStringExtra("From");
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(from == null) {
                   openConnect();
                }else {
                    finish();
                }
            }
        });
        tempLyaout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between VISIBLE and INVISIBLE, so the label keeps its layout space either
                // way.
                skipView.setVisibility(skipView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int currentPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Converts the 0-based position to a page number, so positions 0, 1 and 2 become
                // 1, 2 and 3.
                currentPage = arg0 + 1;
                // Drops a hide still pending from an earlier page, so it cannot fire after the
                // label has been shown again here.
                handler.removeCallbacksAndMessages(null);
                handler.post(showSkipRunnable);
                // Only page 2 auto-hides. Swiping to position 1 shows the label and hides it 2000
                // ms later. Pages 1 and 3 keep it visible until it is tapped.
                if (currentPage != 1 && currentPage != 3) {
                    handler.postDelayed(hideSkipRunnable, 2000L);
                }
            }
        });
        selectedPosition = 0;
        try {
            TransformerItem item = transformers.get(0);
            // newInstance needs a public no-argument constructor on the transformer class, and any
            // reflection failure is rethrown as a RuntimeException. The true argument draws pages
            // in reverse order.
            viewPager.setPageTransformer(true, item.transformerClass.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Records the index so onSaveInstanceState can store it. A position outside 0..1 throws
        // from transformers.get before the transformer changes.
        selectedPosition = position;
        try {
            TransformerItem item = transformers.get(position);
            viewPager.setPageTransformer(true, item.transformerClass.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_SELECTED_CLASS", selectedPosition);
        outState.putInt("KEY_SELECTED_PAGE", viewPager.getCurrentItem());
    }

    /**
     * Pairs a transformer class with its simple name, which toString returns as the item's label.
     */
    private static final class TransformerItem {

        final Class<? extends ViewPager.PageTransformer> transformerClass;
        final String transformerName;

        TransformerItem(Class<? extends ViewPager.PageTransformer> transformerClass) {
            super();
            this.transformerClass = transformerClass;
            this.transformerName = transformerClass.getSimpleName();
        }

        @Override
        public String toString() {
            return transformerName;
        }
    }

    private static final class GuidePagerAdapter extends FragmentStatePagerAdapter {

        GuidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the asset images APPInfo/1.jpg to APPInfo/3.jpg that
            // PlaceHolderFragment reads.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Stores the 1-based page number, so position 0 loads APPInfo/1.jpg.
            args.putInt("EXTRA_POSITION", position + 1);
            Fragment fragment = new PlaceHolderFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static class PlaceHolderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Relies on the arguments bundle that getItem sets on every fragment it creates.
            int id = getArguments().getInt("EXTRA_POSITION");
            View fragment = inflater.inflate(R.layout.allproj_viewpager_fragment, container, false);
            ImageView imageV = (ImageView) fragment.findViewById(R.id.imageV);
            AssetManager asset = getActivity().getAssets();
            try {
                // If the asset cannot be opened, the page is returned with no image and no tap
                // listener.
                InputStream is = asset.open("APPInfo/" + id + ".jpg");
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                imageV.setImageBitmap(bitmap);
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipView.setVisibility(skipView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return fragment;
        }
    }

    /**
     * Posted on every page change, so returning to page 1 or 3 re-shows a label that page 2 hid.
     */
    private Runnable showSkipRunnable = new Runnable() {
        @Override
        public void run() {
            if (skipView != null) {
                skipView.setVisibility(View.VISIBLE);
            }
        }
    };

    private Runnable hideSkipRunnable = new Runnable() {
        @Override
        public void run() {
            if (skipView != null) {
                skipView.setVisibility(View.INVISIBLE);
            }
        }
    };

}
