/*
 * Shows a QR code for sharing a space, along with the space's name twice and its icon loaded from
 * the url. The Space arrives as the "intent_share_space" serializable extra and must have a name
 * and an icon. The QR code encodes the share host from NetworkConstants and is drawn at the width
 * and height in the image view's layout params. The save action writes the QR bitmap to storage,
 * merged with the space icon when that icon could be read.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.QRCodeUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.MyToolbar;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class QRCodeActivity extends BaseActivity {

    /**
     * Both bitmaps are built once in onCreate and read later by the save click handler.
     */
    private Bitmap qrBitmap;
    private Bitmap iconBitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        Space space = (Space) getIntent().getSerializableExtra("intent_share_space");
        MyToolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setConfig("title");
        toolbar.setTitle(R.string.qrcode);
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setRightText(getString(R.string.save), R.color.focus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved if QR generation gave no bitmap.
                if (qrBitmap != null) {
                    if (iconBitmap != null) {
                        Bitmap bitmap = QRCodeUtils.mergeBitmap(qrBitmap, iconBitmap);
                        ImageUtil.saveBitmap(bitmap);
                    } else {
                        ImageUtil.saveBitmap(qrBitmap);
                    }
                }
            }
        });

        MyTextView spaceName = findViewById(R.id.space_name);
        MyTextView spaceName2 = findViewById(R.id.space_name_2);
        SimpleDraweeView spaceIcon = findViewById(R.id.space_icon);
        ImageView qrCode = findViewById(R.id.qrcode);
        // These are the width and height the layout declares for the image view, read before the
        // view is measured.
        ViewGroup.LayoutParams params = qrCode.getLayoutParams();
        spaceName.setText(space.name);
        spaceName2.setText(space.name);
        spaceIcon.setImageURI(space.icon.url);
        String url = NetworkConstants.getInstance().getShareHost();
        // The code holds only the share host url; nothing about this space is added to it.
        qrBitmap = QRCodeUtils.createQRImage(url, params.width, params.height);
        // The icon is read only from the Fresco cache. If it is not cached yet, iconBitmap stays
        // null and saving uses the QR code alone.
        File file = ImageUtil.getFrescoCache(space.icon.url, 80, 80, 1024);
        if (file != null) {
            iconBitmap = BitmapFactory.decodeFile(file.getPath());
        } else {
            iconBitmap = null;
        }
        qrCode.setImageBitmap(qrBitmap);
    }
}
