/*
 * Stand-in for the Cast framework (com.google.android.gms.cast.framework): it needs Google Play
 * services and a Cast device, neither of which is here. Only the members the app calls.
 */
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {
    private final String targetActivityClassName;
    private final int smallIconDrawableResId;

    private NotificationOptions(String targetActivityClassName, int smallIconDrawableResId) {
        this.targetActivityClassName = targetActivityClassName;
        this.smallIconDrawableResId = smallIconDrawableResId;
    }

    public String getTargetActivityClassName() { return targetActivityClassName; }

    public int getSmallIconDrawableResId() { return smallIconDrawableResId; }

    public static final class Builder {
        private String targetActivityClassName;
        private int smallIconDrawableResId;

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public Builder setSmallIconDrawableResId(int resId) {
            this.smallIconDrawableResId = resId;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(targetActivityClassName, smallIconDrawableResId);
        }
    }
}
