package helpers.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

/**
 * A ListFragment whose empty list shows a layout of the subclass's choice
 * ({@link #getEmptyViewResId()}). The view keeps ListFragment's standard structure (list, list
 * container, progress container), so setListShown works as usual.
 */
public abstract class BaseListFragment extends ListFragment {

    private View mEmptyView;

    /**
     * The layout shown while the list is empty, or 0 for ListFragment's plain empty text.
     */
    public int getEmptyViewResId() {
        return 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Cleared first so a view from an earlier creation is never reused when the layout id is 0
        // or no list container is found.
        mEmptyView = null;
        int emptyViewResId = getEmptyViewResId();
        if (emptyViewResId != 0 && rootView != null) {
            View listView = rootView.findViewById(android.R.id.list);
            ViewGroup listContainer = listView != null ? (ViewGroup) listView.getParent() : null;
            if (listContainer != null) {
                // Inflated against the container so its layout params fit it, but added by hand;
                // it starts hidden, and ListView shows it only while the list is empty.
                mEmptyView = inflater.inflate(emptyViewResId, listContainer, false);
                mEmptyView.setVisibility(View.GONE);
                listContainer.addView(mEmptyView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mEmptyView != null) {
            // Done here, not in onCreateView, because getListView needs the fragment's view, which
            // is only set once onCreateView has returned.
            getListView().setEmptyView(mEmptyView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the old empty view so a destroyed view hierarchy is not kept alive.
        mEmptyView = null;
    }
}
