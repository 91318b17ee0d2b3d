/*
 * Renders a space's summary as one list card that holds a two-page swiper and two indicator dots.
 * The view type gives the list the card layout. The holder binds a Space by attaching a new pager
 * adapter and a scroll listener that recolours the dots. The adapter inflates page 0 (icon, name,
 * join-mode badge, invite or login button) or page 1 (description, user count, creation time,
 * webmaster). Whether a session is stored is read when page 0 is built, and it decides both which
 * block shows and where the button leads.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.network.response.model.Token;
import com.calmevel.kouqiang.ui.fragment.me.ShareActivity;
import com.calmevel.kouqiang.ui.function.login.LoginMobileActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class MySpacePageViewType implements MoreViewType<Space, MySpacePageViewType.MySpacePageViewHolder> {

    /**
     * The layout resource id serves both as the view-type key and as the layout that
     * onCreateViewHolder inflates, so the two stay in step.
     */
    @Override
    public int getViewType() {
        return R.layout.item_view_me_space_info;
    }

    @Override
    public MySpacePageViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new MySpacePageViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MySpacePageViewHolder holder, Space space) {
        holder.bindData(space);
    }

    class MySpacePageViewHolder extends RecyclerView.ViewHolder {

        private ViewPager pager;
        private View dot_1;
        private View dot_2;


        MySpacePageViewHolder(View itemView) {
            super(itemView);
            pager = itemView.findViewById(R.id.space_view_page);
            dot_1 = itemView.findViewById(R.id.me_dot_1);
            dot_2 = itemView.findViewById(R.id.me_dot_2);
        }

        /**
         * A null space sets no new adapter and no listener, so whatever was bound to the pager
         * before stays on screen.
         */
        void bindData(final Space space) {
            if (space != null) {
                pager.setAdapter(new ViewAdapter(itemView.getContext(), space));
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Only the swipe between page 0 and page 1 reports position 0, so the
                        // colours flip at the midpoint of that swipe: at offset 0.6 dot_2 gets
                        // shape_dot_gary and dot_1 gets shape_dot_light, and at 0.4 it is the
                        // reverse.
                        if (position == 0) {
                            if (positionOffset > 0.5f) {
                                dot_2.setBackground(itemView.getResources().getDrawable(R.drawable.shape_dot_gary));
                                dot_1.setBackground(itemView.getResources().getDrawable(R.drawable.shape_dot_light));
                            } else {
                                dot_1.setBackground(itemView.getResources().getDrawable(R.drawable.shape_dot_gary));
                                dot_2.setBackground(itemView.getResources().getDrawable(R.drawable.shape_dot_light));
                            }
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Landing on page 1 sets the same colours as passing the midpoint, so the
                        // dots agree even if no scroll callback went past 0.5.
                        if (position == 1) {
                            dot_2.setBackground(itemView.getResources().getDrawable(R.drawable.shape_dot_gary));
                            dot_1.setBackground(itemView.getResources().getDrawable(R.drawable.shape_dot_light));
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }

        }

    }

    /**
     * Builds the two pages from the Space it was given; each page is inflated when the pager asks
     * for it, and the page's root view is itself the key object the pager tracks.
     */
    private class ViewAdapter extends PagerAdapter {

        private Context context;
        private Space space;

        ViewAdapter(Context cxt, Space space) {
            this.context = cxt;
            this.space = space;
        }

        @Override
        public int getCount() {
            // Fixed at two, so initLayout is only asked for positions 0 and 1; for any other
            // position it would return null.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Comparing by identity works because instantiateItem returns the same layout it added
            // to the container.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout layout = initLayout(position, container);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        private RelativeLayout initLayout(int position, ViewGroup container) {
            RelativeLayout layout = null;
            if (position == 0) {
                // The session is read once per page build and captured by the click listener
                // below, so logging in after the page exists does not change where the button
                // leads until the page is built again.
                final Token session = PreferencesStore.getInstance().getSession();
                layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_me_space, container, false);
                SimpleDraweeView spaceIcon = layout.findViewById(R.id.space_info);
                // Appends a resize suffix built from the view to the icon URL; space.icon must be
                // non-null here.
                spaceIcon.setImageURI(space.icon.url + StringUtils.buildImageResize(spaceIcon));
                MyTextView spaceName = layout.findViewById(R.id.space_name);
                ImageView spaceType = layout.findViewById(R.id.space_type);
                spaceName.setText(space.name);

                RelativeLayout btn = layout.findViewById(R.id.invite_btn);
                // With no session the login or register block shows in place of the invite block;
                // with a session it is the opposite, so exactly one of the two is visible.
                if (session == null) {
                    layout.findViewById(R.id.invite_layout).setVisibility(View.GONE);
                    layout.findViewById(R.id.login_or_register).setVisibility(View.VISIBLE);
                } else {
                    layout.findViewById(R.id.invite_layout).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.login_or_register).setVisibility(View.GONE);
                }
                // An empty join_mode skips the switch, which leaves spaceType as the layout
                // inflated it. "pay" also leaves it as it is, "question" shows the privacy icon,
                // and "public" or any other value hides it.
                if (!StringUtils.isEmpty(space.join_mode)) {
                    switch (space.join_mode) {
                        case "public":
                            spaceType.setVisibility(View.GONE);
                            break;
                        case "question":
                            spaceType.setVisibility(View.VISIBLE);
                            spaceType.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_privacy_space));
                            break;
                        case "pay":
                            break;
                        default:
                            spaceType.setVisibility(View.GONE);
                            break;
                    }
                }
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a session the button opens the mobile login screen; with one it
                        // opens the share screen and passes this Space as the "intent_share_space"
                        // extra.
                        if (session == null) {
                            Intent intent = new Intent();
                            intent.setClass(context, LoginMobileActivity.class);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(context, ShareActivity.class);
                            intent.putExtra("intent_share_space", space);
                            context.startActivity(intent);
                        }
                    }
                });

            } else if (position == 1) {
                layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_me_space_desc, container, false);
                MyTextView desc = layout.findViewById(R.id.space_desc);
                // An empty description falls back to the board_desc_null string.
                if (StringUtils.isEmpty(space.description)) {
                    desc.setText(R.string.board_desc_null);
                } else {
                    desc.setText(space.description);
                }
                SimpleDraweeView masterIcon = layout.findViewById(R.id.space_master_icon);
                MyTextView webMaster = layout.findViewById(R.id.space_master_name);
                MyTextView number = layout.findViewById(R.id.space_number);
                MyTextView date = layout.findViewById(R.id.space_date);
                number.setText(String.valueOf(space.users_count));
                // created_ts is a numeric string that is multiplied by 1000 and truncated to a
                // long before formatting, so "12.5" becomes 12500; a non-numeric value makes
                // Double.valueOf throw.
                date.setText(StringUtils.compTime((long) (Double.valueOf(space.created_ts) * 1000)));
                // The webmaster row, icon and name are shown together only when a webmaster
                // exists, and all three are hidden otherwise; webmaster.avatar must be non-null in
                // this branch.
                if (space.webmaster != null) {
                    masterIcon.setVisibility(View.VISIBLE);
                    webMaster.setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.space_master).setVisibility(View.VISIBLE);
                    masterIcon.setImageURI(space.webmaster.avatar.url + StringUtils.buildImageResize(masterIcon));
                    webMaster.setText(space.webmaster.username);
                } else {
                    masterIcon.setVisibility(View.GONE);
                    webMaster.setVisibility(View.GONE);
                    layout.findViewById(R.id.space_master).setVisibility(View.GONE);
                }
            }
            return layout;
        }
    }
}
