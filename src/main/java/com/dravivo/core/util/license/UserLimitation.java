/*
 * Holds one user limitation as a limitation type, an amount type and an allowed user count, set
 * only through the constructors and read back through getters.
 */
package com.dravivo.core.util.license;

import com.dravivo.core.util.license.LicenseUtil.UserAmountType;
import com.dravivo.core.util.license.LicenseUtil.UserLimitationType;

public class UserLimitation {

    private UserLimitationType userLimitationType;
    private UserAmountType amountType;
    private int allowedNumberOfUsers;


    public UserLimitation(UserLimitationType userLimitationType, UserAmountType amountType, int allowedNumberOfUsers) {
        // Sets the two type fields through the shorter constructor, then sets the count.
        this(userLimitationType, amountType);
        this.allowedNumberOfUsers = allowedNumberOfUsers;
    }

    /**
     * Leaves allowedNumberOfUsers at Java's default of 0, so getAllowedNumberOfUsers returns 0 for
     * objects built this way.
     */
    public UserLimitation(UserLimitationType userLimitationType, UserAmountType amountType) {
        this.userLimitationType = userLimitationType;
        this.amountType = amountType;
    }

    public UserLimitationType getUserLimitationType() {
        return userLimitationType;
    }

    public UserAmountType getAmountType() {
        return amountType;
    }

    public int getAllowedNumberOfUsers() {
        return allowedNumberOfUsers;
    }

}
