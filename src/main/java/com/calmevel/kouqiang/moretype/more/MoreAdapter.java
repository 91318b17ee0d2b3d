package com.calmevel.kouqiang.moretype.more;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calmevel.kouqiang.moretype.link.GlobalLinkManager;
import com.calmevel.kouqiang.moretype.link.PolyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that shows each item with the MoreViewType registered for its class (or for the class
 * the poly link gives). It reads the caller's list directly, so callers notify after changes.
 */
public class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Map<Class<?>, MoreViewType> viewTypes = new HashMap<>();
    // Layout id -> the view type that last answered for it, for onCreateViewHolder.
    private final SparseArray<MoreViewType> byLayout = new SparseArray<>();
    private List<?> data;
    private PolyManager polyManager;
    private boolean useGlobal;

    public MoreAdapter() {
    }

    /**
     * Registers or replaces the view type of a key; takes effect at the next bind.
     */
    public void register(Class<?> key, MoreViewType<?, ?> type) {
        viewTypes.put(key, type);
    }

    public void setData(List<?> data) {
        this.data = data;
    }

    /**
     * Also shows the rows registered through GlobalLinkManager (Division, Footer).
     */
    public void useGlobalViewType() {
        useGlobal = true;
    }

    public void setPolyLink(PolyManager polyManager) {
        this.polyManager = polyManager;
    }

    Class<?> keyOf(Object item) {
        Class<?> key = polyManager != null ? polyManager.onPolyLinkClass(item) : null;
        return key != null ? key : item.getClass();
    }

    /**
     * @return the view type for the item, or null when none is registered
     */
    MoreViewType viewTypeOf(Object item) {
        Class<?> key = keyOf(item);
        MoreViewType type = viewTypes.get(key);
        if (type == null && useGlobal) {
            type = GlobalLinkManager.get(key);
        }
        return type;
    }

    private MoreViewType requireViewType(Object item) {
        MoreViewType type = viewTypeOf(item);
        if (type == null) {
            throw new IllegalStateException("No MoreViewType registered for " + keyOf(item).getName());
        }
        return type;
    }

    @Override
    public int getItemViewType(int position) {
        MoreViewType type = requireViewType(data.get(position));
        byLayout.put(type.getViewType(), type);
        return type.getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return byLayout.get(viewType).onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = data.get(position);
        requireViewType(item).onBindViewHolder(holder, item);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
