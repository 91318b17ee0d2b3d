package com.calmevel.kouqiang.moretype.more;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * One row type of a MoreAdapter: creates and binds the holder of one model class.
 */
public interface MoreViewType<T, VH extends RecyclerView.ViewHolder> {

    /**
     * The card's layout id, also used as the RecyclerView view type.
     */
    int getViewType();

    VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent);

    void onBindViewHolder(VH holder, T model);
}
