// Stands in for Firebase's FirebaseOptions (not served here): the app's Firebase settings.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String projectId;

    private FirebaseOptions(String applicationId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }


    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;

        public Builder setApplicationId(String applicationId) { this.applicationId = applicationId; return this; }
        public Builder setApiKey(String apiKey) { this.apiKey = apiKey; return this; }
        public Builder setProjectId(String projectId) { this.projectId = projectId; return this; }

        /**
         * Any or null values build here, unlike Firebase, which fails when no application ID is
         * set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, apiKey, projectId);
        }
    }
}
