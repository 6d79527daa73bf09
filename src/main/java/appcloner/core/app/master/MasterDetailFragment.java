package appcloner.core.app.master;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.base.core.util.Logger;

import base.cloner.app.AppInfoHolder;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.MyMasterFragment;

import helper.AppGlobals;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A tab made of a master list (M) and the detail (D) of the item selected in it. On tablets both
 * panes show side by side; otherwise the detail replaces the list until showMaster().
 * <p>
 * M and D come from the type arguments of the concrete subclass, e.g.
 * {@code class AppsTab extends MasterDetailFragment<AppsMasterFragment, AppsDetailFragment>}. The
 * master is tagged with M's simple name and the detail with M's simple name + ":detail"; both
 * fragments find their tab by that prefix. A new detail gets the argument "auto_select": true when
 * it was opened by preselection rather than by the user.
 */
public class MasterDetailFragment<M extends Fragment, D extends Fragment> extends Fragment {
    public static final String TAG = MasterDetailFragment.class.getSimpleName();

    public static final String ARG_AUTO_SELECT = "auto_select";

    public M master;
    public D detail;
    /** The item shown in the detail (an AppInfoHolder), or null. */
    public Object selectedItem;

    private final Class<M> masterClass;
    private final Class<D> detailClass;
    private boolean twoPane;
    private View masterContainer;
    private View detailContainer;

    @SuppressWarnings("unchecked")
    public MasterDetailFragment() {
        Type[] typeArguments = getTypeArguments(getClass());
        masterClass = (Class<M>) typeArguments[0];
        detailClass = (Class<D>) typeArguments[1];
    }

    private static Type[] getTypeArguments(Class<?> cls) {
        Class<?> c = cls;
        while (c.getSuperclass() != null && c.getSuperclass() != MasterDetailFragment.class) {
            c = c.getSuperclass();
        }
        Type superclass = c.getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException(cls.getName() + " must name its master and detail classes");
        }
        return ((ParameterizedType) superclass).getActualTypeArguments();
    }

    public String getMasterTag() {
        return masterClass.getSimpleName();
    }

    public String getDetailTag() {
        return masterClass.getSimpleName() + ":detail";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A restored detail has lost its item, which cannot be saved, so it is dropped.
        Fragment restoredDetail = fragmentManager.findFragmentByTag(getDetailTag());
        if (restoredDetail != null) {
            transaction.remove(restoredDetail);
        }
        master = (M) fragmentManager.findFragmentByTag(getMasterTag());
        if (master == null) {
            master = instantiate(masterClass);
            transaction.add(R.id.master_detail_master_container, master, getMasterTag());
        } else if (master.isHidden()) {
            transaction.show(master);
        }
        transaction.commit();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        twoPane = AppGlobals.isTablet(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout masterFrame = new FrameLayout(context);
        masterFrame.setId(R.id.master_detail_master_container);
        root.addView(masterFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        FrameLayout detailFrame = new FrameLayout(context);
        detailFrame.setId(R.id.master_detail_detail_container);
        root.addView(detailFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, twoPane ? 2 : 1));

        masterContainer = masterFrame;
        detailContainer = detailFrame;
        updatePanes();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        masterContainer = null;
        detailContainer = null;
    }

    private void updatePanes() {
        if (masterContainer == null || detailContainer == null) {
            return;
        }
        boolean masterShown = isMasterShown();
        masterContainer.setVisibility(masterShown ? View.VISIBLE : View.GONE);
        detailContainer.setVisibility(twoPane || !masterShown ? View.VISIBLE : View.GONE);
    }

    private <T extends Fragment> T instantiate(Class<T> cls) {
        return cls.cast(getChildFragmentManager().getFragmentFactory()
                .instantiate(cls.getClassLoader(), cls.getName()));
    }

    /**
     * Whether both panes show side by side.
     */
    public boolean isTwoPane() {
        return twoPane;
    }

    /**
     * Whether the list is visible: always with two panes, else while no detail is open.
     */
    public boolean isMasterShown() {
        return twoPane || detail == null;
    }

    /**
     * Opens the detail of item (a new detail fragment). On a single pane it takes the place of the
     * list.
     *
     * @param autoSelect true when the item was chosen by preselection, not by the user
     */
    public void show(AppInfoHolder item, boolean autoSelect) {
        selectedItem = item;
        if (!isAdded() || getChildFragmentManager().isStateSaved()) {
            Logger.warn(TAG, "show; cannot show the detail now; tag: " + getDetailTag());
            return;
        }
        D newDetail = instantiate(detailClass);
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_AUTO_SELECT, autoSelect);
        newDetail.setArguments(arguments);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.master_detail_detail_container, newDetail, getDetailTag());
        if (!twoPane && master != null) {
            transaction.hide(master);
        }
        transaction.commit();
        detail = newDetail;

        updatePanes();
        updateActionBarTitle();
    }

    /**
     * Goes back to the list. On a single pane the detail is closed; with two panes nothing
     * changes.
     */
    public void showMaster() {
        if (!twoPane && isAdded() && !getChildFragmentManager().isStateSaved()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (detail != null) {
                transaction.remove(detail);
            }
            if (master != null) {
                transaction.show(master);
            }
            transaction.commit();
            detail = null;
        }
        updatePanes();
        updateActionBarTitle();
    }

    /**
     * Closes the detail and forgets the selection.
     */
    public void clearDetail() {
        if (detail != null && isAdded() && !getChildFragmentManager().isStateSaved()) {
            getChildFragmentManager().beginTransaction().remove(detail).commit();
        }
        detail = null;
        selectedItem = null;
        showMaster();
    }

    /**
     * Builds the detail again for the selected item, taken afresh from the master's list (after a
     * reload the list holds new items). When the item is no longer listed, the detail is closed,
     * and with two panes the first item is shown instead.
     */
    public void refresh() {
        AppInfoHolder current = findListedItem(selectedItem);
        if (current != null) {
            show(current, true);
            return;
        }
        clearDetail();
        AppInfoHolder first = hasItems() ? findFirstItem() : null;
        if (first != null) {
            show(first, true);
        }
    }

    /**
     * Reloads the master's list.
     */
    public void refreshMaster() {
        if (master instanceof MyMasterFragment) {
            ((MyMasterFragment) master).updateData();
        }
    }

    /**
     * Whether a detail should be opened by itself: only with two panes, and only when the list
     * holds an item that is not a header.
     */
    public boolean hasItems() {
        if (!twoPane) {
            return false;
        }
        return findFirstItem() != null;
    }

    /**
     * Marks the row of the selected item as activated, with two panes (or always, with
     * alwaysMark), so the row's background shows which item the detail belongs to.
     */
    public void bindItemView(AppInfoHolder item, View itemView, boolean alwaysMark) {
        boolean selected = (twoPane || alwaysMark) && isSameItem(item, selectedItem);
        itemView.setActivated(selected);
    }

    @Nullable
    private ListAdapter getMasterAdapter() {
        if (master instanceof ListFragment && master.isAdded()) {
            return ((ListFragment) master).getListAdapter();
        }
        return null;
    }

    @Nullable
    private AppInfoHolder findFirstItem() {
        ListAdapter adapter = getMasterAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object listed = adapter.getItem(i);
            if (listed instanceof AppInfoHolder && !(listed instanceof AppInfoHolder.HeaderItem)) {
                return (AppInfoHolder) listed;
            }
        }
        return null;
    }

    @Nullable
    private AppInfoHolder findListedItem(@Nullable Object item) {
        if (!(item instanceof AppInfoHolder)) {
            return null;
        }
        ListAdapter adapter = getMasterAdapter();
        if (adapter == null) {
            return (AppInfoHolder) item;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object listed = adapter.getItem(i);
            if (listed instanceof AppInfoHolder && isSameItem((AppInfoHolder) listed, item)) {
                return (AppInfoHolder) listed;
            }
        }
        return null;
    }

    /**
     * The same object, or items of the same app (package) from the same APK file.
     */
    private static boolean isSameItem(AppInfoHolder item, @Nullable Object other) {
        if (item == other) {
            return true;
        }
        if (!(other instanceof AppInfoHolder) || item instanceof AppInfoHolder.HeaderItem
                || other instanceof AppInfoHolder.HeaderItem) {
            return false;
        }
        AppInfoHolder otherItem = (AppInfoHolder) other;
        if (item.packageName == null || !item.packageName.equals(otherItem.packageName)) {
            return false;
        }
        ApplicationInfo info = item.getApplicationInfo(null);
        ApplicationInfo otherInfo = otherItem.getApplicationInfo(null);
        String path = info != null ? info.publicSourceDir : null;
        String otherPath = otherInfo != null ? otherInfo.publicSourceDir : null;
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    private void updateActionBarTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).updateActionBarTitle();
        }
    }
}
