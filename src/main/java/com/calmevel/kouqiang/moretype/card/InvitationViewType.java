/*
 * Renders one invitation-code row in a multi-type RecyclerView list. Every row shares the single
 * share listener passed in by the caller. An unused code (no invitee) shows the code with a share
 * button that carries the code in a view tag for that listener; a used code shows the used label
 * with another background and clears the listener.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Invitation;
import com.calmevel.kouqiang.views.MyTextView;

public class InvitationViewType implements MoreViewType<Invitation, InvitationViewType.InvitationViewHolder> {
    /**
     * onClick receives the tapped button as its View, so this listener reads the code from the
     * icc_tag_invitation_code tag rather than from any field here.
     */
    private View.OnClickListener shareClick;

    public InvitationViewType(View.OnClickListener shareClick){
        this.shareClick = shareClick;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_invitation;
    }

    @Override
    public InvitationViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(getViewType(), parent, false);
        return new InvitationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InvitationViewHolder invitationViewHolder, Invitation invitation) {
        invitationViewHolder.bindData(invitation);
    }

    class InvitationViewHolder extends RecyclerView.ViewHolder  {
        public MyTextView code;
        public MyTextView sure;
        InvitationViewHolder(View itemView) {
            super(itemView);
            code = itemView.findViewById(R.id.invitation_item_code);
            sure = itemView.findViewById(R.id.invitation_item_sure);
        }

        void bindData(Invitation invitation) {
            if(invitation.invitee==null) {
                code.setText(invitation.code);
                sure.setText(R.string.share);
                sure.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.btn_invitation_bg));
                // The tag is written only on this path and read only by shareClick, which the used
                // path removes from the button.
                sure.setTag(R.id.icc_tag_invitation_code,invitation.code);
                sure.setOnClickListener(shareClick);
            }else{
                sure.setText(R.string.share_code_used);
                code.setText(invitation.code);
                sure.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.btn_invitation_use_bg));
                sure.setOnClickListener(null);
            }
        }
    }
}
