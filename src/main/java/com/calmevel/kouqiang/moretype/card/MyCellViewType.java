/*
 * Binds a MyCell to a list row with its title, an optional "more" indicator, and a click listener
 * that is shared by every row.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.MyCell;
import com.calmevel.kouqiang.views.MyTextView;

public class MyCellViewType implements MoreViewType<MyCell, MyCellViewType.MyCellViewHolder> {

    /**
     * This listener is shared by all rows. When it is null, no row gets a click listener.
     */
    private View.OnClickListener cellClick;

    public MyCellViewType(View.OnClickListener cellClick) {
        this.cellClick = cellClick;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_my_cell;
    }

    @Override
    public MyCellViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new MyCellViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MyCellViewHolder holder, MyCell myCell) {
        holder.bindData(myCell);
    }

    class MyCellViewHolder extends RecyclerView.ViewHolder {
        private MyTextView title;
        private Context context;
        private ImageView hasMore;

        MyCellViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            title = itemView.findViewById(R.id.cell_title);
            hasMore = itemView.findViewById(R.id.cell_has_more);
        }

        void bindData(MyCell myCell) {
            title.setText(myCell.title);
            // When isHasMore is false, GONE removes the indicator from the layout instead of
            // leaving an empty space.
            if (myCell.isHasMore) {
                hasMore.setVisibility(View.VISIBLE);
            } else {
                hasMore.setVisibility(View.GONE);
            }
            if (cellClick != null) {
                // The bound MyCell is stored on the item view under icc_tag_user_item, and that
                // item view is what cellClick receives on a tap.
                itemView.setTag(R.id.icc_tag_user_item, myCell);
                itemView.setOnClickListener(cellClick);
            }
        }
    }
}
