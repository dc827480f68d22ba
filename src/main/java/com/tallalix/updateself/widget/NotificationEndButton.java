/*
 * Builds a notification whose body is a custom RemoteViews layout holding a title, a text and a
 * button, on top of the platform Notification.Builder. Each constructor inflates the layout by
 * resource name. The title and text setters write into those views and also into the platform
 * builder, while the button text and click intent exist only in the layout. The layout is attached
 * as the notification content only when build or getNotification runs, so every setter call must
 * come before that.
 */
package com.tallalix.updateself.widget;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.RemoteViews;

import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.RClassUtils;

public class NotificationEndButton {
    public static class Builder extends Notification.Builder {
        private Context mContext;

        private RemoteViews mRemoteViews;

        private int mColor = Color.TRANSPARENT;

        public Builder(Context context) {
            super(context);
            mContext = context;
            // The layout id is resolved by name at runtime through CPResourceUtil rather than
            // taken from a generated R field.
            mRemoteViews = new RemoteViews(mContext.getPackageName(),
                    CPResourceUtil.getLayoutId(mContext, "updateself_notification_endbutton"));
        }

        /**
         * Channel variant for API 26 and later; otherwise it sets up the same fields as the plain
         * constructor.
         */
        @TargetApi(Build.VERSION_CODES.O)
        public Builder(Context context, String channelId) {
            super(context, channelId);
            mContext = context;
            mRemoteViews = new RemoteViews(mContext.getPackageName(),
                    CPResourceUtil.getLayoutId(mContext, "updateself_notification_endbutton"));
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            mRemoteViews.setTextViewText(CPResourceUtil.getId(mContext, "title"), title);
            super.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setContentText(CharSequence text) {
            mRemoteViews.setTextViewText(CPResourceUtil.getId(mContext, "text"), text);
            super.setContentText(text);
            return this;
        }

        @Override
        public Builder setSmallIcon(int icon) {
            // The layout's icon view always shows the application's own icon, whatever id is
            // passed; the passed id reaches only the platform builder.
            mRemoteViews.setImageViewResource(android.R.id.icon, mContext.getApplicationInfo().icon);
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public Builder setContentIntent(PendingIntent intent) {
            super.setContentIntent(intent);
            return this;
        }

        @Override
        public Builder setPriority(int pri) {
            // On API 16 and below the priority is not passed on, but the builder is still returned
            // so chained calls keep working.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                super.setPriority(pri);
            }
            return this;
        }

        @Override
        public Builder setTicker(CharSequence tickerText) {
            super.setTicker(tickerText);
            return this;
        }

        public Builder setButtonText(CharSequence text) {
            // Button text and click intent both target the view named "button"; the platform
            // builder never sees either of them.
            mRemoteViews.setTextViewText(CPResourceUtil.getId(mContext, "button"), text);
            return this;
        }

        public Builder setButtonIntent(PendingIntent intent) {
            mRemoteViews.setOnClickPendingIntent(CPResourceUtil.getId(mContext, "button"), intent);
            return this;
        }

        @Override
        public Builder setColor(int argb) {
            // The color is stored even on API 21 and below, where the platform call is skipped.
            mColor = argb;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                super.setColor(argb);
            }
            return this;
        }

        @Override
        public Notification build() {
            // Attaching the layout here means the content view carries every setter call made
            // before building.
            setContent(mRemoteViews);
            return super.build();
        }

        @Override
        public Notification getNotification() {
            setContent(mRemoteViews);
            return super.getNotification();
        }

        private int resolveColor() {
            // The stored color is discarded, so the system icon background color is always used
            mColor = Color.TRANSPARENT;

            if (mColor == Color.TRANSPARENT) {
                int colorId = 0;
                try {
                    // Looks up the platform's internal color id by reflection; if that throws, it
                    // falls back to a color of the same name in this package's resources.
                    colorId = RClassUtils.getColorByName("com.android.internal", "notification_icon_bg_color");
                } catch (Exception e) {
                    colorId = CPResourceUtil.getColorId(mContext, "notification_icon_bg_color");
                }
                return mContext.getResources().getColor(colorId);
            } else {
                return mColor;
            }
        }

        private void applyLargeIconBackground(RemoteViews contentView) {
            // Puts a legacy background drawable behind the icon and tints it with resolveColor in
            // SRC_ATOP mode, so the color shows only where the drawable is opaque.
            contentView.setInt(android.R.id.icon, "setBackgroundResource", CPResourceUtil.getDrawableId(mContext, "notification_icon_legacy_bg"));
            // Only the color filter is applied to the icon background.
            contentView.setDrawableTint(android.R.id.icon, true, resolveColor(), PorterDuff.Mode.SRC_ATOP);

            int dimenId;
            try {
                dimenId = RClassUtils.getDimenByName("com.android.internal", "notification_large_icon_circle_padding");
            } catch (Exception e) {
                dimenId = 11;
            }

            // getDimensionPixelSize converts the dimension to whole pixels for the current display
            // density before it is used as padding on all four sides.
            int padding = mContext.getResources().getDimensionPixelSize(dimenId);

            contentView.setViewPadding(android.R.id.icon, padding, padding, padding, padding);
        }
    }
}
