/*
 * Renders a spacer row whose height, side margins and background resource all come from a Division
 * model, so one layout serves every divider size and color.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Division;

public class DivisionViewType implements MoreViewType<Division, DivisionViewType.DivisionViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_division;
    }

    @Override
    public DivisionViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new DivisionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DivisionViewHolder holder, Division model) {
        holder.bindData(model);
    }

    class DivisionViewHolder extends RecyclerView.ViewHolder {

        View divisionView;

        DivisionViewHolder(View itemView) {
            super(itemView);
            divisionView = itemView.findViewById(R.id.division_item_division);
        }

        void bindData(Division division) {
            // The cast requires the divider's parent in the layout to be a LinearLayout, otherwise
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divisionView.getLayoutParams();
            params.height = division.height;
            // Margins are reset explicitly for zero so a recycled holder drops earlier margins;
            // margin 16 gives 16 left and right and 0 top and bottom, in pixels.
            if (division.margin != 0) {
                params.setMargins(division.margin, 0, division.margin, 0);
            } else {
                params.setMargins(0, 0, 0, 0);
            }
            divisionView.setBackgroundResource(division.background);
        }
    }
}
