/*
 * Collects the items of one BSON array in document order, both plain values and finished nested
 * elements. When the array ends, it hands the whole list to the reader, which pops back to the
 * enclosing state and passes the list on under the array's key.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.modelstorage.ModelElement;

import java.util.List;

class ArrayState extends ParseState {
    private List<Object> values;
    private String name;
    private ModelElement element;

    public ArrayState(ModelBsonCallback reader, String name, ModelElement element) {
        super(reader);
        this.name = name;
        this.element = element;
        this.values = Lists.newArrayList();
    }

    @Override
    public void putValue(String key, Object value) {
        values.add(value);
    }

    @Override
    public void startObject(String key) {
        // A nested object inside the array is parsed with the array's owning element as its
        // parent. Once it is filled, the reader pops back to this state and putElement appends it
        // to the list.
        getReader().enterInitState(key, element);
    }

    @Override
    public void putElement(String key, ModelElement element) {
        values.add(element);
    }

    @Override
    public void endArray() {
        getReader().exitArrayState(name, values);
    }
    
}
