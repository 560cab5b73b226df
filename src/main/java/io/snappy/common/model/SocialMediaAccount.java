package io.snappy.common.model;

/**
 * Holds the type and URL of a social media account. Both fields are set only through the setters
 * and read back through the getters.
 */
public class SocialMediaAccount {

        private String accountType;
        private String accountUrl;

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public void setAccountUrl(String accountUrl) {
            this.accountUrl = accountUrl;
        }

        public String getAccountType() {
            return accountType;
        }

        public String getAccountUrl() {
            return accountUrl;
        }
}
