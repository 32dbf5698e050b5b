/*
 * Builds the welcome screen: a ViewPager of guide images loaded from assets, a PagerFlipperBar
 * indicator kept in step with the selected page, a forgot-account shortcut, and a control area
 * driven by one BaseWelcomeHelper subclass. onCreateView picks the helper from AppConfiguration's
 * welcomeStyle and cybchainapiDomain, then calls its initView. The guide images are listed as
 * comma-separated names in the activity meta-data key "welcome_images".
 */
package com.garmeren.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.fragments.helper.BaseWelcomeHelper;
import com.garmeren.android.fragments.helper.DefaultWelcomeHelper;
import com.garmeren.android.fragments.helper.FirstWelcomeHelper;
import com.garmeren.android.fragments.helper.MixWelcomeHelper;
import com.garmeren.android.fragments.helper.SecondWelcomeHelper;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;

import java.util.ArrayList;
import java.util.List;

public class WelcomeFragment extends Fragment {
    private static final String TAG = "WelcomeFragment";
    private BaseWelcomeHelper mHelper;
    private PagerFlipperBar flipperBar;
    private ViewPager guidePager;
    private ImageView image_forgot;

    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(getActivity());
        getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        flipperBar = view.findViewById(R.id.flipper_bar);
        // Each indicator dot is 8 dp by 8 dp, converted to pixels for the current density.
        flipperBar.setSize(Util.dip2px(getContext(), 8), Util.dip2px(getContext(), 8));

        image_forgot = view.findViewById(R.id.image_forgot);
        image_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_FORGET_ACCOUNT);
            }
        });
        // The forgot-account shortcut is shown only when a chainDomain is configured; otherwise it
        // keeps the visibility set in the layout.
        if(!TextUtils.isEmpty(AppConfiguration.get().chainDomain)){
            image_forgot.setVisibility(View.VISIBLE);
        }
        guidePager = view.findViewById(R.id.guidePager);

        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator on the page the user swiped to.
                flipperBar.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter is built after flipperBar is assigned, because its constructor shows and
        // resets the indicator.
        GuideAdapter guideAdapter = new GuideAdapter();
        guidePager.setAdapter(guideAdapter);
        // Checked in order: welcomeStyle 1, then 2, then a non-empty cybchainapiDomain, and
        // otherwise the default helper. Only the mixed case hides text_layout, and INVISIBLE keeps
        // its space.
        if (AppConfiguration.get().welcomeStyle == 1) {
            mHelper = new FirstWelcomeHelper(getActivity(), view.findViewById(R.id.welcome_control_layout));
        } else if (AppConfiguration.get().welcomeStyle == 2) {
            mHelper = new SecondWelcomeHelper(getActivity(), view.findViewById(R.id.welcome_control_layout));
        } else if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            mHelper = new MixWelcomeHelper(getActivity(), view.findViewById(R.id.welcome_control_layout));
            view.findViewById(R.id.text_layout).setVisibility(View.INVISIBLE);
        } else {
            mHelper = new DefaultWelcomeHelper(getActivity(), view.findViewById(R.id.welcome_control_layout));
        }
        mHelper.initView();
        // homeStyle 302 hides text_layout with GONE, which also removes its space and overrides
        // the INVISIBLE set above.
        if (AppConfiguration.get().homeStyle == 302) {
            view.findViewById(R.id.text_layout).setVisibility(View.GONE);
        }
        return view;
    }

    private class GuideAdapter extends PagerAdapter{

        List<String> welcomeImages = new ArrayList<String>();
        private GuideAdapter(){
            String welcomeImageStr = SystemUtil.getActivityMetaData(getActivity(), "welcome_images");
            // Empty entries are dropped, so "a.png,,b.png," yields the two names a.png and b.png.
            String[] welcomeImageArray = welcomeImageStr.split(",");
            if(welcomeImageArray != null && welcomeImageArray.length > 0){
                for(String image : welcomeImageArray){
                    if(!TextUtils.isEmpty(image)){
                        welcomeImages.add(image);
                    }
                }
            }
            // The indicator appears only with two or more pages and starts at index 0; with one
            // image or none it keeps its layout visibility.
            if(welcomeImages.size() > 1){
                flipperBar.setVisibility(View.VISIBLE);
                flipperBar.reset(welcomeImages.size(), 0);
            }
        }

        @Override
        public int getCount() {
            return welcomeImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The bitmap is decoded from assets each time a page is instantiated; destroyItem
            // removes the view when the pager lets it go.
            Bitmap bitmap = ImageUtil.loadAssetsImage(getContext(), welcomeImages.get(position));
            image.setImageBitmap(bitmap);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page view itself is the key object returned by instantiateItem, so identity
            // comparison is enough.
            return view == o;
        }
    }
}
