/*
 * Binds a ShareItem to a share-option cell made of an icon, drawn from the item's drawable
 * resource id, and a title. Each cell is tagged with its item and all cells share the one listener
 * passed to the constructor, so that listener tells options apart through the view's tag.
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
import com.calmevel.kouqiang.network.response.model.ShareItem;
import com.calmevel.kouqiang.views.MyTextView;

public class ShareItemViewType implements MoreViewType<ShareItem, ShareItemViewType.ShareItemViewHolder> {

    private View.OnClickListener clickListener;

    public ShareItemViewType(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_share_item;
    }

    @Override
    public ShareItemViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new ShareItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShareItemViewHolder holder, ShareItem model) {
        holder.bindData(model);
    }

    class ShareItemViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private ImageView icon;
        private MyTextView title;

        ShareItemViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            icon = itemView.findViewById(R.id.share_icon);
            title = itemView.findViewById(R.id.share_title);
        }

        void bindData(ShareItem shareItem){
           // shareItem.icon is a drawable resource id; it is resolved through the context and set
           // as the background, not the image source.
           icon.setBackgroundDrawable(context.getResources().getDrawable(shareItem.icon));
           title.setText(shareItem.title);

           // The tag is set on every bind, so a click always finds the item bound last to this
           // recycled view.
           itemView.setTag(shareItem);
           itemView.setOnClickListener(clickListener);
        }
    }
}
