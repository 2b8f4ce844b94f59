/*
 * Holds the fixed value sets for license type, user amount, user limitation and mode, each a plain
 * enum without behaviour.
 */
package com.dravivo.core.util.license;

public class LicenseEnums {

    public enum LicenseType {
        SUBSCRIPTION, 
        PERPETUAL
    }

    public enum UserAmountType {
        SPECIFIED,
        UNLIMITED
    }

    public enum UserLimitationType {
        NAMED,
        CONCURRENT,
        CONCURRENT_ANONYMOUS
    }

    public enum Mode {
        TESTING, 
        ACCEPTANCE, 
        PRODUCTION
    }
}
