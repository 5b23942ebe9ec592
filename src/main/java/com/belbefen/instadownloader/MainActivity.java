/*
 * Creates both page fragments once, with the activity, and a two-page FragmentPagerAdapter serves
 * those same instances with matching titles: position 0 is download, 1 is history. The image
 * loader is set up at the start of onCreate, and a page listener ties page selection to the
 * history fragment. onFragmentInteraction is the OnFragmentInteractionListener callback and
 * forwards its string to downLoadFragmentTask.
 */
package com.belbefen.instadownloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.belbefen.instadownloader.Fragments.DownloadFragment;
import com.belbefen.instadownloader.Fragments.HistoryFragment;
import com.belbefen.instadownloader.Interfaces.OnFragmentInteractionListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Launcher activity: the Download and History pages. It hands the file name from FileName on to
 * DownloadFragment.
 */
public class MainActivity extends FragmentActivity implements OnFragmentInteractionListener {
    private final DownloadFragment downloadFragment = new DownloadFragment();
    private final HistoryFragment historyFragment = new HistoryFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The global ImageLoader has to be initialised before anything displays an image, so this
        // comes before setContentView inflates the pager.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The fields are returned rather than new instances, so the page listener and
                // onFragmentInteraction use the same objects that getItem gives out.
                return position == 0 ? downloadFragment : historyFragment;
            }

            @Override
            public int getCount() {
                // Must match the positions getItem and getPageTitle handle; any position other
                // than 0 maps to history.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.page_download : R.string.page_history);
            }
        });
        // The history is reloaded each time its page is shown.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    historyFragment.updateList();
                }
            }
        });
    }

    @Override
    public void onFragmentInteraction(String what) {
        downloadFragment.downLoadFragmentTask(what);
    }
}
