/*
 * Bottom bar of four tab buttons plus a publish button. It tracks which tab is selected and
 * announces each switch by posting a TabBarEvent, carrying the target fragment or activity class
 * name, on the default EventBus. init inflates the layout, wires one shared click listener, and
 * starts with home selected and announced; the listener then swaps icons and updates current and
 * currentId. setNotifyVisible shows or hides the notification area and the publish button
 * together.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.TabBarEvent;
import com.calmevel.kouqiang.ui.fragment.board.BoardFragment;
import com.calmevel.kouqiang.ui.fragment.home.HomeFragment;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
import com.calmevel.kouqiang.ui.fragment.message.MessageFragment;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

/**
 * 4个 tab bar
 */

public class MainTabBar extends LinearLayout {
    public ImageButton home;
    private ImageButton board;
    public ImageButton notify;
    private ImageButton me;
    public ImageView noti_tag;
    public RelativeLayout noti_layout;
    private ImageButton publish;
    /**
     * current and currentId name the same selected tab; publish clicks change neither.
     */
    private ImageView current;
    private int currentId;
    /**
     * Still false when init runs from the constructor, so the notification area and publish button
     * start hidden; only setNotifyVisible changes it.
     */
    private boolean notifyShow = false;

    public MainTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MainTabBar(Context context) {
        this(context, null);
    }

    public MainTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Assigned by a field initializer, which runs before the constructor calls init, so it is
     * non-null when init attaches it.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click on the already selected tab does nothing, so no duplicate event is posted;
            // publish never matches currentId, so it always posts.
            if (view.getId() == currentId) return;
            switch (view.getId()) {
                // Each tab case records itself as current, sets its own selected icon and resets
                // the other three to default icons before posting.
                case R.id.home:
                    currentId = view.getId();
                    current = home;
                    home.setImageResource(R.mipmap.icon_home_select);
                    board.setImageResource(R.mipmap.icon_board_default);
                    notify.setImageResource(R.mipmap.icon_notify_default);
                    me.setImageResource(R.mipmap.icon_me_default);
                    EventBus.getDefault().post(new TabBarEvent(HomeFragment.class.getName(), false));
                    break;
                case R.id.boards:
                    currentId = view.getId();
                    current = board;
                    board.setImageResource(R.mipmap.icon_board_select);
                    home.setImageResource(R.mipmap.icon_home_default);
                    notify.setImageResource(R.mipmap.icon_notify_default);
                    me.setImageResource(R.mipmap.icon_me_default);
                    EventBus.getDefault().post(new TabBarEvent(BoardFragment.class.getName(), false));
                    break;
                case R.id.notify:
                    currentId = view.getId();
                    current = notify;
                    notify.setImageResource(R.mipmap.icon_notify_select);
                    board.setImageResource(R.mipmap.icon_board_default);
                    home.setImageResource(R.mipmap.icon_home_default);
                    me.setImageResource(R.mipmap.icon_me_default);
                    EventBus.getDefault().post(new TabBarEvent(MessageFragment.class.getName(), false));
                    break;
                case R.id.my:
                    currentId = view.getId();
                    current = me;
                    me.setImageResource(R.mipmap.icon_me_select);
                    notify.setImageResource(R.mipmap.icon_notify_default);
                    board.setImageResource(R.mipmap.icon_board_default);
                    home.setImageResource(R.mipmap.icon_home_default);
                    EventBus.getDefault().post(new TabBarEvent(MyFragment.class.getName(), false));
                    break;
                case R.id.publish_topic:
                    // Publish only posts the activity class name; icons and the selected tab stay
                    // as they were.
                    EventBus.getDefault().post(new TabBarEvent(PublishBoardContentActivity.class.getName(), false));
                    break;
                default:
                    break;
            }
            // Tints the selected tab black; after a publish click this reapplies the tint to the
            // tab that was already selected.
            current.setColorFilter(getResources().getColor(R.color.black));

        }
    };

    private void init(Context context) {
        // Inflating with this bar as root attaches the layout's views directly to the bar.
        View view = LayoutInflater.from(context).inflate(R.layout.tabbar, this);
        noti_layout = view.findViewById(R.id.noti_layout);
        noti_tag = view.findViewById(R.id.iv_noti_tag);
        home = view.findViewById(R.id.home);
        home.setImageResource(R.mipmap.icon_home_default);
        home.setOnClickListener(onClickListener);
        board = view.findViewById(R.id.boards);
        board.setImageResource(R.mipmap.icon_board_default);
        board.setOnClickListener(onClickListener);
        notify = view.findViewById(R.id.notify);
        notify.setImageResource(R.mipmap.icon_notify_default);
        notify.setOnClickListener(onClickListener);
        publish = view.findViewById(R.id.publish_topic);
        publish.setOnClickListener(onClickListener);
        me = view.findViewById(R.id.my);
        me.setImageResource(R.mipmap.icon_me_default);
        if(notifyShow){
            noti_layout.setVisibility(VISIBLE);
            publish.setVisibility(VISIBLE);
        }else{
            noti_layout.setVisibility(GONE);
            publish.setVisibility(GONE);
        }
        me.setOnClickListener(onClickListener);
        // Starts with home selected and posts its TabBarEvent during construction, without going
        // through the click listener.
        home.setColorFilter(getResources().getColor(R.color.black));
        current = home;
        currentId = R.id.home;
        home.setImageResource(R.mipmap.icon_home_select);
        EventBus.getDefault().post(new TabBarEvent(HomeFragment.class.getName(), false));
    }

    /**
     * Stores the flag and, once views exist, toggles the notification area and publish button
     * together. noti_layout is set in init, so the null check only skips the update if the layout
     * lacks that view.
     */
    public void setNotifyVisible(boolean v) {
        notifyShow = v;
        if(noti_layout!=null){
            if(notifyShow){
                noti_layout.setVisibility(VISIBLE);
                publish.setVisibility(VISIBLE);
            }else{
                noti_layout.setVisibility(GONE);
                publish.setVisibility(GONE);
            }
        }

    }


}
