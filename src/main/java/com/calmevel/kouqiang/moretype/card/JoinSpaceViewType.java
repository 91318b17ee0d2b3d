/*
 * Renders a summary card for pending join requests. The card shows a title with the request count,
 * the time of the first request, a row of requester avatars capped with a "more" icon, and a tap
 * that opens JoinSpacePeopleActivity. One card takes the whole JoinSpaceResponse, not a single
 * request, and rebuilds its avatar row on every bind.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.JoinSpaceResponse;
import com.calmevel.kouqiang.network.response.model.JoinSpace;
import com.calmevel.kouqiang.ui.fragment.message.JoinSpacePeopleActivity;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class JoinSpaceViewType implements MoreViewType<JoinSpaceResponse,JoinSpaceViewType.JoinSpaceViewHolder>
{
    @Override
    public int getViewType() {
        return R.layout.item_view_join_space;
    }

    @Override
    public JoinSpaceViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(),parent,false);
        return new JoinSpaceViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(JoinSpaceViewHolder holder, JoinSpaceResponse response) {
        holder.bindData(response);
    }

    class JoinSpaceViewHolder extends RecyclerView.ViewHolder{
        private MyTextView title;
        private MyTextView time;
        private LinearLayout parent;
        private Context context;
       JoinSpaceViewHolder(View itemView) {
           super(itemView);
           context=itemView.getContext();
           title= itemView.findViewById(R.id.inform_item_inform_title);
           time= itemView.findViewById(R.id.inform_item_time);
           parent= itemView.findViewById(R.id.inform_item_inform_custom_layout);
       }

        void bindData(JoinSpaceResponse response){
            // judgeSize fills the placeholder in the space_join format string with the count, such
            // as "5" or "5+".
            title.setText(String.format(context.getString(R.string.space_join),judgeSize(response)));
            // The time comes from the first request, so requests must hold at least one entry. Its
            // created_ts is parsed as a double before conversion and relative formatting.
            time.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(response.requests.get(0).created_ts))));
            // Holders are recycled, so the previous bind's avatars must be cleared, or they would
            // pile up.
            parent.removeAllViews();
            for (JoinSpace join:response.requests) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.widget_view_board_master,parent,false);
                SimpleDraweeView avatar= layout.findViewById(R.id.board_user);
                // Indexes 0 to 2 show user avatars. At index 3 the more icon is added and the loop
                // stops, so at most four views appear. For example, 6 requests give 3 avatars and
                // the icon, while 3 requests give 3 avatars and no icon.
                if(response.requests.indexOf(join)>2){
                    // A local resource URI for the more icon, in place of a network avatar.
                    avatar.setImageURI(Uri.parse("res:// /" + R.mipmap.icon_join_more));
                    parent.addView(layout);
                    break;
                }
                avatar.setImageURI(join.user.avatar.url+ StringUtils.buildImageResize(avatar));
                parent.addView(layout);
            }
            // A new listener is set on each bind. It ignores the bound data and always opens the
            // full request list.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.setClass(itemView.getContext(),JoinSpacePeopleActivity.class);
                    context.startActivity(intent);
                }
            });
        }
        /**
         * Appends "+" when the server's meta says more requests exist beyond this page. For
         * example, 5 requests with more set give "5+".
         */
        private String judgeSize(JoinSpaceResponse response){
           if(response.meta.more){
               return response.requests.size()+"+";
           }else {
               return String.valueOf(response.requests.size());
           }
        }
    }
}
