package com.calmevel.kouqiang.controller;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.ui.fragment.home.MenuSetEvent;
import com.calmevel.kouqiang.utils.PermissionUtils;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.views.SoleToolbar;

/**
 * Base activity of every screen: toolbar menus, the topic admin menu and the login screens'
 * brand colours.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void setMenu(SoleToolbar toolbar, int resId, Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
        toolbar.inflateMenu(resId);
    }

    /**
     * Rebuilds the topic menu: star or unstar by favorited, close or open by closed, and the admin
     * items by the user's roles on the board (the *_own_* roles count too on the user's own topic).
     * Report stays as inflated.
     */
    protected void setMenu(PopupMenu popupMenu, int resId, MenuSetEvent event, PopupMenu.OnMenuItemClickListener listener) {
        Menu menu = popupMenu.getMenu();
        menu.clear();
        popupMenu.inflate(resId);
        popupMenu.setOnMenuItemClickListener(listener);
        UserRolesResponse roles = PreferencesStore.getInstance().getUserRoles();
        boolean own = event.ownId != null && event.ownId.equals(PreferencesStore.getInstance().getUserInfo().id);
        String board = event.boardId;
        menu.findItem(R.id.action_starred).setVisible(!event.favorited);
        menu.findItem(R.id.action_unstarred).setVisible(event.favorited);
        menu.findItem(R.id.action_edit).setVisible(PermissionUtils.checkPermission(board, roles.update_topic)
                || own && PermissionUtils.checkPermission(board, roles.update_own_topic));
        menu.findItem(R.id.action_move).setVisible(PermissionUtils.checkPermission(board, roles.move_topic));
        menu.findItem(R.id.action_close).setVisible(!event.closed && PermissionUtils.checkPermission(board, roles.close_topic));
        menu.findItem(R.id.action_open).setVisible(event.closed && PermissionUtils.checkPermission(board, roles.open_topic));
        menu.findItem(R.id.action_delete).setVisible(PermissionUtils.checkPermission(board, roles.destroy_topic)
                || own && PermissionUtils.checkPermission(board, roles.destroy_own_topic));
    }

    /**
     * Text colour of the login screens.
     */
    protected int currentColor() {
        return ContextCompat.getColor(this, R.color.focus);
    }

    /**
     * Background of the login screens' submit buttons; a new drawable on every call.
     */
    protected Drawable currentBtnBg() {
        return new ColorDrawable(currentColor());
    }

    /**
     * Whether the login screens show the logo (R.id.login_home_log).
     */
    protected boolean currentLogo() {
        return true;
    }
}
