package com.dravivo.systemwideinterfaces.connectionbus;

public enum DBMSType
{
    HSQLDB, POSTGRESQL, SQLSERVER, ORACLE;
    
    /**
     * Accepts any casing, e.g. "postgresql" gives POSTGRESQL; a null name throws, and an unknown
     * name throws IllegalArgumentException.
     */
    public static DBMSType getType(String name)
    {
        // valueOf is case sensitive, we'd like to ignore the case
        return valueOf(name.toUpperCase());
    }
}
