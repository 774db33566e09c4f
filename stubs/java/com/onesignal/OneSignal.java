// Stand-in for the OneSignal push SDK: there is no push service here, so set-up does nothing and
// no notification ever arrives or opens.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {
    }

    /** Starts the set-up (startInit). */
    public static Builder n(Context context) {
        return new Builder();
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** A tapped notification: {@code a} is the notification. */
    public static class OSNotificationOpenResult {
        public OSNotification a;
    }

    /** {@code a} is the payload. */
    public static class OSNotification {
        public OSNotificationPayload a;
    }

    /** {@code f} is the launch URL. */
    public static class OSNotificationPayload {
        public String f;
    }

    public static final class Builder {
        /** inFocusDisplaying. */
        public Builder a(OSInFocusDisplayOption option) {
            return this;
        }

        /** unsubscribeWhenNotificationsAreDisabled. */
        public Builder a(boolean unsubscribe) {
            return this;
        }

        /** setNotificationOpenedHandler. */
        public Builder a(NotificationOpenedHandler handler) {
            return this;
        }

        /** init. */
        public void a() {
        }
    }
}
