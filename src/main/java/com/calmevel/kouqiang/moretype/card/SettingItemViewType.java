/*
 * Binds one settings-screen row for each SettingItem, choosing the row's look by comparing its
 * title with localized strings rather than by a type field. onCreateViewHolder inflates the layout
 * whose resource id getViewType also returns as the view-type key, and onBindViewHolder hands the
 * item to the holder's bindData. bindData reads the do-not-disturb flag and the saved login
 * methods from the PreferencesStore singleton, and writes isBind back into the item. It then tags
 * the row with the item, so the one listener given at construction can tell rows apart.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.model.SettingItem;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.views.MyTextView;

public class SettingItemViewType implements MoreViewType<SettingItem,SettingItemViewType.SettingItemViewHolder> {

    /**
     * Shared by every row; bindData sets the bound item as the row's tag so this listener can tell
     * which row was clicked.
     */
    private View.OnClickListener settingClick;

    public SettingItemViewType(View.OnClickListener settingClick) {
        this.settingClick = settingClick;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_setting_item;
    }

    @Override
    public SettingItemViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = inflater.inflate(getViewType(), parent, false);
        return new SettingItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SettingItemViewHolder holder, SettingItem model) {
        holder.bindData(model);
    }

    class SettingItemViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private Switch sw;
        private MyTextView title;
        private MyTextView info;
        private ImageView enter;

        SettingItemViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            title = itemView.findViewById(R.id.my_item_title);
            info = itemView.findViewById(R.id.my_item_status);
            sw = itemView.findViewById(R.id.sw);
            enter = itemView.findViewById(R.id.iv_enter);
        }

        /**
         * The title checks run in order, and later ones overwrite earlier ones. For the
         * clean-cache row, the else branch first sets info to the bind or unbind text, then the
         * cache block replaces it with the formatted cache size in gray. Holders are recycled, so
         * each branch sets visibility and colors explicitly instead of relying on the inflated
         * defaults.
         */
        void bindData(SettingItem settingItem){
            title.setText(settingItem.title);


            //关于信息
            if(settingItem.title.equals(context.getString(R.string.about)) ) {
                info.setVisibility(View.GONE);
            }else {
                info.setVisibility(View.VISIBLE);
            }

            //免扰模式
            if(settingItem.title.equals(context.getString(R.string.disturb))){
                sw.setVisibility(View.VISIBLE);
                enter.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
                // The switch shows and stores the do-not-disturb flag read by MyPushReceiver.
                sw.setChecked(PreferencesStore.getInstance().getIsDisturb());
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferencesStore.getInstance().saveIsDisturb(isChecked);
                    }
                });
            }else {
                sw.setVisibility(View.GONE);
                enter.setVisibility(View.VISIBLE);

                //是否支持绑定
                if(support(settingItem.tag)){
                     settingItem.isBind = true;
                     info.setText(context.getString(R.string.bind));
                     info.setTextColor(context.getResources().getColor(R.color.black));
                }else {
                     settingItem.isBind = false;
                     info.setText(context.getString(R.string.unbind));
                     info.setTextColor(context.getResources().getColor(R.color.focus));
                }
            }

            //清除缓存
            if(settingItem.title.equals(context.getString(R.string.clean_cache))){
                info.setText(SDCardUtil.getFormatSize(SDCardUtil.getCache()));
                info.setTextColor(context.getResources().getColor(R.color.gray));
            }

            //退出登录
            if(settingItem.title.equals(context.getString(R.string.exit))){
                info.setVisibility(View.GONE);
                enter.setVisibility(View.GONE);
                title.setTextColor(context.getResources().getColor(R.color.focus));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }else {
                title.setTextColor(context.getResources().getColor(R.color.black));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }


            itemView.setTag(settingItem);
            itemView.setOnClickListener(settingClick);
        }

        /**
         * Returns true when any entry of the saved session's login_methods equals tag, and an
         * empty list gives false. The loop keeps scanning after a match, which does not change the
         * result.
         */
        private boolean support(String tag) {

            boolean support =false;

            SessionResponse sessionResponse = PreferencesStore.getInstance().getUserInfo();

            for (int i = 0; i <sessionResponse.login_methods.size();i++){
                if (sessionResponse.login_methods.get(i).equals(tag)) {
                    support = true;
                }
            }
            return support;
        }
    }
}
