/*
 * Renders one row per join request: the requester's avatar, name and reason, plus a button whose
 * look and click handling depend on the request's state. The caller supplies both listeners, and
 * every row shares them. The row and the pending button both carry their JoinSpace as a tag under
 * the same key, so a handler can tell which request was touched from the view it receives.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.JoinSpace;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class JoinSpacePeopleViewType implements MoreViewType<JoinSpace,JoinSpacePeopleViewType.JoinSpacePeopleViewHolder>
{
    /**
     * Long-click handler, set on the whole row at every bind.
     */
    private View.OnLongClickListener onLongClickListener;
    /**
     * Click handler for the accept button, attached only while the request is pending.
     */
    private View.OnClickListener clickListener;
    public JoinSpacePeopleViewType(View.OnLongClickListener onLongClickListener,View.OnClickListener clickListener){
        this.onLongClickListener=onLongClickListener;
        this.clickListener=clickListener;
    }
    @Override
    public int getViewType() {
        return R.layout.item_view_join_people;
    }

    @Override
    public JoinSpacePeopleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(),parent,false);
        return new JoinSpacePeopleViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(JoinSpacePeopleViewHolder holder, JoinSpace joinSpace) {
        holder.bindData(joinSpace);
    }

    class JoinSpacePeopleViewHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView avatar;
        private MyTextView name;
        private MyTextView reason;
        private MyTextView allow;
        JoinSpacePeopleViewHolder(View itemView) {
            super(itemView);
            avatar= itemView.findViewById(R.id.user_avatar);
            name= itemView.findViewById(R.id.user_name);
            reason= itemView.findViewById(R.id.user_reason);
            allow= itemView.findViewById(R.id.allow);

        }

        void bindData(JoinSpace joinSpace){
            // The image URL is the avatar URL with a resize suffix built from this view, so the
            // request can match the view's size.
            avatar.setImageURI(joinSpace.user.avatar.url+ StringUtils.buildImageResize(avatar));
            name.setText(joinSpace.user.username);
            reason.setText(joinSpace.reason);
            // Holders are recycled, so each state branch resets the listener, background, text and text
            // color that another state may have set. A state outside these three leaves the button
            // as it was last bound.
            switch (joinSpace.state){
                case "pending":
                    allow.setOnClickListener(clickListener);
                    allow.setBackground(itemView.getResources().getDrawable(R.drawable.widget_view_space_info_btn));
                    allow.setTextColor(itemView.getResources().getColor(R.color.bg));
                    // The handler passed as clickListener reads this tag to find the request it
                    // should accept.
                    allow.setTag(R.id.icc_tag_join_space,joinSpace);
                      allow.setText(R.string.accept);
                    break;
                case "approved":
                    allow.setOnClickListener(null);
                    allow.setBackground(null);
                    allow.setTextColor(itemView.getResources().getColor(R.color.gray));
                       allow.setText(R.string.approved);
                    break;
                case "rejected":
                    allow.setOnClickListener(null);
                    allow.setBackground(null);
                    allow.setTextColor(itemView.getResources().getColor(R.color.gray));
                    allow.setText(null);
                    break;
            }
            // The row tag and long-click listener are set after the switch and regardless of
            // state, so a long-click works on every row.
            itemView.setTag(R.id.icc_tag_join_space,joinSpace);
            itemView.setOnLongClickListener(onLongClickListener);
        }
    }
}
