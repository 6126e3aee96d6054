// Stand-in for the OpenVPN UI's tab pager adapter (the de.blinkt.openvpn library is not in this
// repo): shows the added tabs' platform fragments in an androidx ViewPager, which does the paging.
package de.blinkt.openvpn.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per added tab. A page's fragment is created on first show, detached when the pager
 * drops it and attached again (found by tag) when it comes back.
 */
public class ScreenSlidePagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private final Context mContext;
    private final List<Tab> mTabs = new ArrayList<>();
    private FragmentTransaction mTransaction;

    private static class Tab {
        final int titleResId;
        final Class<? extends Fragment> fragmentClass;

        Tab(int titleResId, Class<? extends Fragment> fragmentClass) {
            this.titleResId = titleResId;
            this.fragmentClass = fragmentClass;
        }
    }

    public ScreenSlidePagerAdapter(FragmentManager fragmentManager, Context context) {
        mFragmentManager = fragmentManager;
        mContext = context;
    }

    public void addTab(int titleResId, Class<? extends Fragment> fragmentClass) {
        mTabs.add(new Tab(titleResId, fragmentClass));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mTabs.get(position).titleResId);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mTransaction.attach(fragment);
        } else {
            fragment = Fragment.instantiate(mContext, mTabs.get(position).fragmentClass.getName());
            mTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        mTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
