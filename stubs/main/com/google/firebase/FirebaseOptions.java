// Stand-in for Firebase's FirebaseOptions (Firebase cannot be had here): the project settings
// an app is initialized with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId;
    private final String applicationId;
    private final String apiKey;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        projectId = builder.projectId;
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        gcmSenderId = builder.gcmSenderId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String projectId;
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setProjectId(String value) {
            projectId = value;
            return this;
        }

        public Builder setApplicationId(String value) {
            applicationId = value;
            return this;
        }

        public Builder setApiKey(String value) {
            apiKey = value;
            return this;
        }

        public Builder setGcmSenderId(String value) {
            gcmSenderId = value;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
