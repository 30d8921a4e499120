/*
 * Stand-in for the support library's NotificationCompat, which these machines can't fetch: only the
 * members that the services call, under the shrunk names they call them by. The host's
 * android.app.Notification.Builder does the work.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        /** The content intent, sent when the notification is tapped. */
        public PendingIntent f;

        /** The priority; 2 is the highest. */
        public int l;

        /** The category, such as "msg". */
        public String A;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** The small icon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The full-screen intent. */
        public Builder a(PendingIntent intent) {
            builder.setFullScreenIntent(intent, true);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** The time shown. */
        public Builder a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** The defaults. */
        public Builder b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** The title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The text. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Cancels the notification when it is tapped. */
        public Builder a() {
            builder.setAutoCancel(true);
            return this;
        }

        /** Builds the notification, on the channel given to the constructor if any. */
        public Notification c() {
            return builder.setContentIntent(f).setPriority(l).setCategory(A).build();
        }
    }
}
