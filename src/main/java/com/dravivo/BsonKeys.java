package com.dravivo;

/**
 * Reserved BSON field names that InitObjectState accepts before an element can be created.
 */
class BsonKeys {

    // the field name used to store the unique identifier of a model element
    public static final String ID_KEY = "$ID";

    // the field name used to store the type name of a model element
    public static final String TYPE_KEY = "$Type";

}
