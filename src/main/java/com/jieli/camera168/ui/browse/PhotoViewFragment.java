/*
 * Shows a swipeable gallery of FileInfo photos that opens at a chosen index. The factory packs the
 * list and the start position into a bundle. Once the activity exists, updatePhotoView builds a
 * PhotoViewAdapter from that bundle, moves to the start page, and fills in the "n / total" counter
 * and the top-bar title. From then on the page-change listener keeps the counter and the title in
 * step with whichever page the user selects. The title is the file name taken from the item's
 * path.
 */
package com.jieli.camera168.ui.browse;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 图片浏览
 */
public class PhotoViewFragment extends BaseFragment {

    private ViewPager mViewPager;
    private TextView tvCounter;
    private PhotoViewAdapter mAdapter;

    public static PhotoViewFragment newInstance() {
        return new PhotoViewFragment();
    }

    /**
     * Returns null instead of a fragment when the list is null or empty or the position lies
     * outside it. For example, a list of 3 accepts only positions 0 to 2, so callers must check
     * the result.
     */
    public static PhotoViewFragment newInstance(ArrayList<FileInfo> pathList, int position) {
        if (null != pathList && pathList.size() > 0 && position >= 0 && position < pathList.size()) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("path_list", pathList);
            bundle.putInt("position", position);
            PhotoViewFragment fragment = PhotoViewFragment.newInstance();
            fragment.setBundle(bundle);
            return fragment;
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it needs getActivity() for the adapter
        // context and the title. The views found by initView already exist at this point.
        updatePhotoView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void initView(View view) {
        mViewPager = view.findViewById(R.id.photo_view_pager);
        tvCounter = view.findViewById(R.id.photo_view_counter);
        // Sets a 15 dp gap between pages, converted to pixels; at density 3.0 this gives 45 px.
        mViewPager.setPageMargin((int) (getResources().getDisplayMetrics().density * 15));
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
    }


    private void updatePhotoView() {
        if (getActivity() == null) return;
        Bundle bundle = getBundle();
        if (bundle != null) {
            // The list holds the FileInfo entries stored with putParcelableArrayList.
            ArrayList pathList = bundle.getParcelableArrayList("path_list");
            // A missing key reads as 0, which opens the first page.
            int position = bundle.getInt("position");
            mAdapter = new PhotoViewAdapter(getActivity().getApplicationContext(), pathList);
            mViewPager.setAdapter(mAdapter);
            // If the list came back null or short, the count is 0 or smaller. The pager then stays
            // on its first page with no counter or title set.
            if (position >= 0 && position < mAdapter.getCount()) {
                mViewPager.setCurrentItem(position);
                setCounter(position, mAdapter.getCount());
                String title = mAdapter.getItem(position);
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }
        }
    }

    private void setCounter(int position, int size) {
        // Positions are zero-based, so page index 2 out of 5 reads "3 / 5".
        String text = String.format(Locale.getDefault(), "%1$d / %2$d", position + 1, size);
        if (tvCounter != null) {
            tvCounter.setText(text);
        }
    }

    private void setTitle(String title) {
        if (TextUtils.isEmpty(title) || getActivity() == null) {
            return;
        }
        // Only the last path segment is shown, so "/DCIM/a.jpg" becomes "a.jpg". The top bar is
        // reached by casting the host to CommonActivity, so this fragment must be hosted by that
        // activity.
        File file = new File(title);
        ((CommonActivity) getActivity()).updateTopBar(file.getName(), 0, null, 0, null);
    }

    /**
     * Returns the text after the last separator, or null for an empty title. For "/a/b.jpg" the
     * split gives "", "a", "b.jpg", and "b.jpg" is returned.
     */
    private String formatTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            if (title.contains(File.separator)) {
                String[] t_arr = title.split(File.separator);
                title = t_arr[t_arr.length - 1];
            }
            return title;
        }
        return null;
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // mAdapter stays null until updatePhotoView runs, so page events that arrive before
            // then are ignored.
            if (mAdapter != null) {
                setCounter(position, mAdapter.getCount());
                String title = mAdapter.getItem(position);
                setTitle(title);
            }
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }
    };
}
