/*
 * Runs the first-launch guide, a three-page ViewPager with a row of gray dots and a highlighted
 * dot that slides over them as the pages scroll. Whether the user finishes the guide or skips it,
 * the "issetup" flag is stored as true through UserUtils and LoginActivity is opened;
 * LoginActivity reads that flag to decide whether to show this guide. onCreate calls initView,
 * initData and initEvent in that order. initData needs the views found, and initEvent's layout
 * listener reads the dots that initData added.
 */
package com.evvotec.cchelper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvotec.cchelper.R;
import com.evvotec.cchelper.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {
    private ViewPager vp_guids;
    private LinearLayout ll_points;
    private View v_redpoint;
    private Button bt_startExp;
    /**
     * Pixel distance between the left edges of the first two dots. It stays 0 until the first
     * layout pass, so any scroll before then keeps the highlighted dot at margin 0.
     */
    private int disPoints;
    /**
     * Each page view is kept here so the adapter can add the same ImageView back after destroyItem
     * removes it.
     */
    private List<ImageView> guids;
    private MyAdapter adapter;
    private TextView text_guide;
    private Button skip_guide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        // 视图树的监听
        v_redpoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the dot spacing is measured once, after the dots
                // have real positions.
                v_redpoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // 知道间距
                disPoints = ll_points.getChildAt(1).getLeft() - ll_points.getChildAt(0).getLeft();
            }
        });

        bt_startExp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserUtils.setBoolean(getApplicationContext(),"issetup",true);
                // 跳转到主界面，且关闭当前界面
                Intent main = new Intent(GuideActivity.this, LoginActivity.class);
                startActivity(main);
                finish();
            }
        });

        skip_guide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserUtils.setBoolean(getApplicationContext(),"issetup",true);
                // 跳转到主界面，且关闭当前界面
                Intent main = new Intent(GuideActivity.this, LoginActivity.class);
                startActivity(main);
                finish();
            }
        });

        vp_guids.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // With three pages, position 2 shows the start button, position 1 shows the second
                // text with both buttons hidden, and position 0 shows the first text with skip
                // visible.
                if (position == guids.size()-1) {// 最后一个页面
                    // 显示开始体验按钮
                    bt_startExp.setVisibility(View.VISIBLE);
                    skip_guide.setVisibility(View.INVISIBLE);
                    text_guide.setText(getResources().getString(R.string.guide_text_3));
                } else if(position == guids.size()-2){
                    text_guide.setText(getResources().getString(R.string.guide_text_2));
                    skip_guide.setVisibility(View.INVISIBLE);
                    bt_startExp.setVisibility(View.GONE);
                } else {
                    skip_guide.setVisibility(View.VISIBLE);
                    text_guide.setText(getResources().getString(R.string.guide_text_1));
                    bt_startExp.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 更新活动点的位置
                // 移动距离=滑动页面百分比*页面间距
                float leftMargin = disPoints * (position + positionOffset);// 要移动到的位置
                // The cast requires the highlighted dot's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v_redpoint.getLayoutParams();
                layoutParams.leftMargin = Math.round(leftMargin);
                v_redpoint.setLayoutParams(layoutParams);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });


    }

    private void initData() {
        int[] pics = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};
        guids = new ArrayList<ImageView>();

        for (int i = 0; i < pics.length; i++) {
            ImageView iv_temp = new ImageView(getApplicationContext());
            iv_temp.setBackgroundResource(pics[i]);
            guids.add(iv_temp);

            // 初始化小圆点
            View v_point = new View(getApplicationContext());
            v_point.setBackgroundResource(R.drawable.gray_point);
            // Dots are 7dp square, converted to pixels, but the 47 gap below is raw pixels, not
            // dp. disPoints is measured from the real layout, so it includes both.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UserUtils.dip2px(getApplicationContext(),7), UserUtils.dip2px(getApplicationContext(),7));
            if (i != 0) {
                params.leftMargin = 47;
            }
            v_point.setLayoutParams(params);

            // 把灰色的点加入线性布局
            ll_points.addView(v_point);
        }

        adapter = new MyAdapter();
        vp_guids.setAdapter(adapter);
    }

    private void initView() {
        setContentView(R.layout.activity_guide);
        vp_guids = (ViewPager) findViewById(R.id.vp_guide_pages);
        ll_points = (LinearLayout) findViewById(R.id.ll_guide_points);
        v_redpoint = findViewById(R.id.v_guide_redpoint);
        bt_startExp = (Button) findViewById(R.id.bt_guide_startexp);
        text_guide = (TextView) findViewById(R.id.text_guide);
        skip_guide = (Button) findViewById(R.id.skip_guide);
    }

    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return guids.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return arg0 == arg1;
        }

        // 销毁条目
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // 初始化条目
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View child = guids.get(position);
            // The page view is attached on demand; destroyItem detaches it again, so a view is
            // never added to the container twice.
            container.addView(child);
            return child;
        }
    }

}
