/*
 * Describes a store staff member as a chainable record. newBuilder returns an empty instance and
 * each setter returns this, so values can be set in one expression such as
 * newBuilder().setUserId(id).setRole(role). getUserName composes a display name from whichever
 * name parts are set. hasRefundPermission compares the role's access level with the owner level.
 */
package io.snappy.common.model;

public class StoreStaff {

    private String userId;
    private String firstName;
    private String lastName;
    private String email;
    private String telephone;
    private String profilePic;
    private String password;
    private String storeId;
    private String promoCode;
    private USER_TYPE userType;
    private STAFF_ROLE role;

    public static StoreStaff newBuilder() {
        return new StoreStaff();
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPassword() {
        return password;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public USER_TYPE getUserType() {
        return userType;
    }

    public STAFF_ROLE getRole() {
        return role;
    }


    public StoreStaff setStoreId(String storeId) {
        this.storeId = storeId;
        return this;
    }

    public StoreStaff setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public StoreStaff setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public StoreStaff setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public StoreStaff setEmail(String email) {
        this.email = email;
        return this;
    }

    public StoreStaff setTelephone(String telephone) {
        this.telephone = telephone;
        return this;
    }

    public StoreStaff setProfilePic(String profilePic) {
        this.profilePic = profilePic;
        return this;
    }

    public StoreStaff setPassword(String password) {
        this.password = password;
        return this;
    }

    public StoreStaff setUserType(USER_TYPE userType) {
        this.userType = userType;
        return this;
    }

    public StoreStaff setRole(STAFF_ROLE role) {
        this.role = role;
        return this;
    }

    /**
     * Joins first and last name with a space when both are set and returns either one alone
     * otherwise. When neither is set it returns an empty string, not null.
     */
    public String getUserName() {
        if (firstName != null && lastName != null) return firstName + " " + lastName;
        if (firstName != null) return firstName;
        if (lastName != null) return lastName;
        return "";
    }

    /**
     * Numeric comparison against OWNER's level 2, so OWNER, ENTERPRISE and SYSTEM qualify, while
     * HOST, MANAGER and a null role do not.
     */
    public boolean hasRefundPermission() {
        if (role == null) return false;
        return role.getAccessLevel() >= STAFF_ROLE.OWNER.getAccessLevel();
    }

    public enum USER_TYPE {
        CUSTOMER,
        STORE_STAFF,
        BUSINESS_OWNER,
        STORE_MANAGER,
    }

    /**
     * Access levels rise with privilege. hasRefundPermission depends on these numbers, so changing
     * one moves the refund threshold.
     */
    public enum STAFF_ROLE {
        HOST(0),
        MANAGER(1),
        OWNER(2),
        ENTERPRISE(3),
        SYSTEM(4),
        ;
        int accessLevel;

        STAFF_ROLE(int accessLevel) {
            this.accessLevel = accessLevel;
        }

        public int getAccessLevel() {
            return accessLevel;
        }
    }
}
