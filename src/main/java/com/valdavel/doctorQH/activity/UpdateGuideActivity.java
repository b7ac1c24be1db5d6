/*
 * Shows a swipeable guide with one page for each image in the update_guide_images assets folder,
 * and a row of radio buttons that marks the current page. onCreate lists that folder once and
 * builds one radio button per file name. It hands the same name array to GuidePagerAdapter, so the
 * number of pages and the number of indicators always match. Each GuideFragment loads its image by
 * name, and only the last page shows the button that opens HomePageActivity and closes this
 * screen. CrossfadePageTransformer fades and shrinks the page being uncovered while the page on
 * its left slides over it.
 */
package com.valdavel.doctorQH.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseFragmentActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;

public class UpdateGuideActivity extends BaseFragmentActivity {

    private ViewPager viewPager;
    private RadioGroup group;

    LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_guide);
        //初始化底部标记图标
        group = (RadioGroup)findViewById(R.id.guide_radiogroup);
        // Clears any buttons the layout declares, so the indicator count comes only from the asset
        // listing.
        group.removeAllViews();
        String[] imageResorcesFileNames = null;
        try {
            imageResorcesFileNames = getAssets().list("update_guide_images");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed listing leaves null here; the empty array then gives no indicators and a pager
        // with zero pages instead of a crash below.
        if(imageResorcesFileNames == null)
            imageResorcesFileNames = new String[0];
        for(int i = 0;i < imageResorcesFileNames.length;i++){
            RadioButton button = (RadioButton)inflater.inflate(R.layout.guide_radiobutton, null);
            group.addView(button);
        }
        // When at least one image exists, the first indicator starts checked to match page 0.
        if(group.getChildCount() > 0)
            group.check(group.getChildAt(0).getId());
        viewPager = (ViewPager) findViewById(R.id.guide_pager);
        viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager(), imageResorcesFileNames));
        // Passing true reverses the drawing order, so the page on the left is drawn above the one
        // on the right and can slide over the page the transformer holds in place.
        viewPager.setPageTransformer(true, new CrossfadePageTransformer());
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The child index equals the page index because one button was added per file
                // name, in the same order the adapter uses.
                View view = group.getChildAt(position);
                group.check(view.getId());
            }
        });


    }

    /**
     * position is a page's offset from the centre in page widths: 0 is centred, -1 is one full
     * page to the left and 1 is one full page to the right.
     */
    private class CrossfadePageTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.75f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();

            if (position < -1) {
                // This page is way off-screen to the left.
                ViewHelper.setAlpha(view, 0);

            } else if (position <= 0) {
                // Use the default slide transition when moving to the left page
                ViewHelper.setAlpha(view, 1);
                ViewHelper.setTranslationX(view, 0);
                ViewHelper.setScaleX(view, 1);
                ViewHelper.setScaleY(view, 1);

            } else if (position <= 1) {
                // Fade the page out.
                float alpha = MIN_ALPHA +
                        (1 - MIN_ALPHA) * (1 - Math.abs(position));
                // Alpha and scale both fall linearly from 1 at position 0 to their minimum at
                // position 1; at position 0.5, alpha is 0.75 and scale is 0.875.
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // The alpha is remapped from the range MIN_ALPHA..1 onto itself; with MIN_ALPHA at
                // 0.5, an alpha of 0.75 gives (0.25/0.5)*0.5+0.5 = 0.75.
                ViewHelper.setAlpha(view,(alpha-MIN_ALPHA)/(1 - MIN_ALPHA)*MIN_ALPHA+MIN_ALPHA);
                // Counteract the default slide transition
                ViewHelper.setTranslationX(view,pageWidth * -position);
                ViewHelper.setScaleX(view,scaleFactor);
                ViewHelper.setScaleY(view,scaleFactor);
            } else {
                // This page is way off-screen to the right.
                ViewHelper.setAlpha(view,0);
            }
        }
    }

    public class GuidePagerAdapter extends FragmentPagerAdapter {

        private String[] imageResorcesFileNames;

        public GuidePagerAdapter(FragmentManager fragmentManager,String[] imageResorcesFileNames) {
            super(fragmentManager);
            this.imageResorcesFileNames = imageResorcesFileNames;
        }
        @Override
        public Fragment getItem(int position) {
            // Only the final index gets isLast true, so only that page shows the enter button;
            // with a single image, that one page is also the last.
            if(position == getCount() - 1)
                return new GuideFragment(imageResorcesFileNames[position],true);
            else
                return new GuideFragment(imageResorcesFileNames[position],false);
        }
        @Override
        public int getCount() {
            return imageResorcesFileNames.length;
        }
    }

    /**
     * 单张引导页,最后一页显示进入主界面的按钮
     */
    @SuppressLint("ValidFragment")
    public static class GuideFragment extends Fragment {
        private String fileName;
        private boolean isLast;
        public GuideFragment(){
        }
        /**
         * The values go into the arguments bundle, not fields, so they survive when the system
         * recreates the fragment through the empty constructor.
         */
        public GuideFragment(String fileName,boolean isLast){
            Bundle args = new Bundle();
            args.putString("fileName", fileName);
            args.putBoolean("isLast", isLast);
            setArguments(args);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fields are read back from the arguments on every view creation, which also
            // covers a fragment recreated without this constructor.
            fileName = getArguments().getString("fileName");
            isLast = getArguments().getBoolean("isLast");
            View view = inflater.inflate(R.layout.update_guide_item, container, false);
            //获取引导图片控件
            ImageView image = (ImageView) view.findViewById(R.id.guide_image);
            //设置引导图片
            Bitmap backBitmap = DoctorUtil.getAssetsBitmap(getActivity(),"update_guide_images/"+fileName);
            // A null bitmap leaves whatever image the layout defines in place.
            if(backBitmap != null)
                image.setImageBitmap(backBitmap);
            //最后一页时按钮才可见
            Button nextButton = (Button)view.findViewById(R.id.guide_next);
            // If the item layout has no guide_next view, the page simply shows no button.
            if(nextButton != null)
                if(isLast){
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), HomePageActivity.class);
                            startActivity(intent);//执行跳转
                            // Finishing removes the guide from the back stack, so Back from the
                            // home page does not return here, and the zero transition suppresses
                            // the switch animation.
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                        }
                    });
                }else{
                    nextButton.setVisibility(View.GONE);
                }
            return view;
        }
    }
}
