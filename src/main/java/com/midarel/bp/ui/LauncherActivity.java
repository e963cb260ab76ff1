/*
 * Runs a two-page first-run guide in a ViewPager: a FragmentStep2 page, then a ProfileFragment
 * form. A row of indicator dots follows the page, and one button shows its next label until the
 * last page, where it shows done. On the last page the button validates the form, stores the user
 * as selected, sets the first-run flag and opens MainFragmentActivity. The handler reads
 * mProfileFragment, which initData() sets and the adapter's instantiateItem() replaces with the
 * fragment actually shown.
 */
package com.midarel.bp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.fragment.FragmentStep2;
import com.midarel.bp.fragment.ProfileFragment;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.model.UserManage;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LauncherActivity extends FragmentActivity {

    // one indicator per fragment page added in initData()
    private final int PageCount = 2;

    private ViewPager viewPager;

    private TextView tv_next;

    private ImageView imageView;
    /**
     * One dot per page. Its length is how the Next handler and the page listener find the last
     * page, so it must match the adapter's page count.
     */
    private ImageView[] imageViews;

    private ViewGroup group;

    private FragmentStep2 mFragmentStep2;
    private ProfileFragment mProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions_layout);

        // The pager must be found before initData(), which sets its adapter.
        viewPager = (ViewPager) findViewById(R.id.guidePages);

        initData();

        // Wired once. The handler reads mProfileFragment only when clicked, so it sees whichever
        // fragment is current then.
        InitNextBtn();

        group = (ViewGroup) findViewById(R.id.viewGroup);
        viewPager = (ViewPager) findViewById(R.id.guidePages);

        imageViews = new ImageView[PageCount];
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A left margin of 10 pixels spaces each dot from the previous one.
        params.setMargins(10, 0, 0, 0);

        for(int i = 0; i < PageCount; i++){
            imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            imageViews[i] = imageView;
            // Page 0 is shown first, so only the first dot starts focused.
            if(i == 0){
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
            }else{
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            group.addView(imageViews[i], params);
        }

        // Creates a new fragment pair and adapter. From then on, the Next handler reads the
        // mProfileFragment set by this call, or the restored one the adapter shows instead.
        initData();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mFragmentStep2 = null;
        this.mProfileFragment = null;
    }

    void InitNextBtn(){
        tv_next = (TextView) findViewById(R.id.tv_next);

        if (tv_next!=null)
        {
            tv_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the last page (index 1 of two dots) the button finishes setup. Otherwise
                    // it moves forward one page with animation.
                    if (viewPager.getCurrentItem() == imageViews.length - 1){

                        // Each key is true once the form holds that field. Name, sex, height and
                        // weight are required and checked in that order, so only the first missing
                        // one is reported; birthday is optional.
                        Map<String, Boolean> map = mProfileFragment.getCheckMap();

                        if (!map.get("User_Name"))
                        {
                            MessageBox.show(LauncherActivity.this, R.string.user_info_need_input_user_name);
                            return;
                        }

                        if (!map.get("User_Sex"))
                        {
                            MessageBox.show(LauncherActivity.this, R.string.user_info_need_choose_user_sex);
                            return;
                        }
                        if (!map.get("User_Height"))
                        {
                            MessageBox.show(LauncherActivity.this, R.string.user_info_need_choose_user_height);
                            return;
                        }
                        if (!map.get("User_Weight"))
                        {
                            MessageBox.show(LauncherActivity.this, R.string.user_info_need_choose_user_weight);
                            return;
                        }

                        UserInfo userInfo = mProfileFragment.getUserinfo();
                        // When the form yields no user, nothing happens and the guide stays open.
                        if (userInfo != null)
                        {
                            if (!map.get("User_Birthday")){
                                // A missing birthday gets a fixed default instead of blocking
                                // setup.
                                userInfo.Birthday = "1950-01-01";
                            }

                            UserManage um = AppContext.getInstance().getUserManage();
                            // Flagged as selected before being stored, so the new user is saved as
                            // the selected one.
                            userInfo.Selected = 1;
                            um.AddUser(userInfo);

                            // Set only after the user is stored, so leaving the guide early keeps
                            // the app marked as on its first run.
                            Common.setIsNotFirstRunApp(getApplicationContext());
                            Intent intent = new Intent(LauncherActivity.this,
                                    MainFragmentActivity.class);
                            // From settings' help, the main screen below is closed, not doubled.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }else{
                        viewPager.setCurrentItem((viewPager.getCurrentItem() + 1), true);
                    }
                }
            });
        }
    }

    /**
     * 初始化数据源,设置适配器
     */

    public void initData() {
        // Builds the pages in order with the profile page last, which is why the last-page branch
        // reads its check map.
        List<Fragment> viewList = new ArrayList<Fragment>();

        mFragmentStep2 = new FragmentStep2();
        mProfileFragment = new ProfileFragment();

        viewList.add(mFragmentStep2);
        viewList.add(mProfileFragment);

        viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), viewList));
        // Each call installs a new page listener along with the new adapter.
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }


    /**
     * 指引页面改监听器
     *
     */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Selecting page 1 of 2 focuses dot 1, unfocuses dot 0 and switches the label to done.
            // Selecting page 0 restores the next label.
            for(int i = 0; i < imageViews.length; i++){
                imageViews[arg0].setBackgroundResource(R.drawable.page_indicator_focused);

                if(arg0 != i){
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                }
                if (arg0 == imageViews.length - 1)
                {
                    if (tv_next!=null)
                    {
                        tv_next.setText(R.string.step_page_foot_done);
                    }
                }else{
                    if (tv_next!=null)
                    {
                        tv_next.setText(R.string.step_page_foot_next);
                    }
                }
            }
        }

    }

    class MyFragmentAdapter extends FragmentPagerAdapter {
        /**
         * The fragments from initData(). getItem() uses them only when the fragment manager holds
         * none for that position.
         */
        List<Fragment> list;

        public MyFragmentAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        /**
         * After the activity is recreated, the pager shows the fragments that were restored, not
         * the ones in the list: the Next handler must read the profile page that is shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof ProfileFragment) {
                mProfileFragment = (ProfileFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count comes from this list, so PageCount must be kept equal to it by hand.
            return list.size();
        }
    }
}
