/*
 * Holds a named enumeration and its values keyed by identifier, in insertion order. It supports
 * Java serialization by relinking each value to this enumeration after reading.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

public class MetaEnumerationImpl implements IMetaEnumeration, Serializable {
   private static final long serialVersionUID = 8150023690586813871L;
   private String name;
   private Map<String, IMetaEnumValue> enumValues;

   public MetaEnumerationImpl(String name) {
      // A linked map keeps values in the order they were added, and getEnumValues exposes that
      // order.
      this.enumValues = Maps.newLinkedHashMap();
      this.name = name;
   }

   public void addEnumValue(IMetaEnumValue value) {
      // A value whose identifier is already present replaces the earlier one but keeps the earlier
      // position.
      this.enumValues.put(value.getIdentifier(), value);
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public Map<String, IMetaEnumValue> getEnumValues() {
      // The live map is returned, so changes made by callers alter this enumeration.
      return this.enumValues;
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // Restore the back references from the values to this enumeration
      if (this.enumValues != null) {
         // Each stored value must be a MetaEnumValue for this cast to succeed.
         for (IMetaEnumValue enumValue : this.enumValues.values()) {
            ((MetaEnumValue)enumValue).setEnumeration(this);
         }
      }

   }
}
