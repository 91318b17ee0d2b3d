/*
 * Supplies a fixed footer row. Its layout id is both the view-type key and the inflated layout,
 * and the holder keeps no view references because nothing is ever bound into it.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Footer;

public class FooterViewType implements MoreViewType<Footer, FooterViewType.FootViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_footer;
    }

    @Override
    public FooterViewType.FootViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View layout = inflater.inflate(getViewType(), viewGroup, false);
        return new FooterViewType.FootViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(FooterViewType.FootViewHolder holder, Footer footer) {
    }

    class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }
}
