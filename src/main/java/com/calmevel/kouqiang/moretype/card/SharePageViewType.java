/*
 * Shows a Space as a row with its icon, name and description, with no click handling of its own.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SharePageViewType implements MoreViewType<Space, SharePageViewType.SharePageViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_share_page;
    }

    @Override
    public SharePageViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new SharePageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SharePageViewHolder holder, Space model) {
        holder.bindData(model);
    }

    class SharePageViewHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView icon;
        private MyTextView name;
        private MyTextView desc;

        /**
         * Views are looked up once here and reused by every later bind of this recycled holder.
         */
        SharePageViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.space_icon);
            name = itemView.findViewById(R.id.space_name);
            desc = itemView.findViewById(R.id.space_desc);
        }

        void bindData(Space space){
            // The icon address is the space's URL followed by a suffix that
            // StringUtils.buildImageResize builds from this view, and the Fresco drawee view loads
            // it.
            icon.setImageURI(space.icon.url + StringUtils.buildImageResize(icon));
            name.setText(space.name);
            // An empty description falls back to the board_desc_null placeholder text, so a
            // recycled row never keeps the previous space's description.
            if (StringUtils.isEmpty(space.description)){
                desc.setText(R.string.board_desc_null);
            }else {
                desc.setText(space.description);
            }
        }
    }
}
