/*
 * Stand-in for Firebase Auth's ActionCodeSettings (see FirebaseAuth): the settings of a sign-in
 * link, which the stand-in does not send.
 */
package com.google.firebase.auth;

public class ActionCodeSettings {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Every setter ignores its argument, so the built settings carry nothing.
         */
        public Builder setUrl(String url) {
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            return this;
        }

        public Builder setIOSBundleId(String iOSBundleId) {
            return this;
        }

        public Builder setDynamicLinkDomain(String dynamicLinkDomain) {
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable,
                                             String minimumVersion) {
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings();
        }
    }
}
