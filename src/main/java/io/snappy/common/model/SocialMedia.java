package io.snappy.common.model;

/**
 * Holds the type and name of a social media account, with getters only.
 */
public class SocialMedia {

        String accountType;

        String accountName;

        public String getAccountType() {
            return accountType;
        }

        public String getAccountName() {
            return accountName;
        }
}
