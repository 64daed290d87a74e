// Stand-in for the host's interface of objects whose properties are read and written by name.
package com.polarion.platform.persistence.model;

public interface IHasValues {

    Object getValue(String propertyName);

    void setValue(String propertyName, Object value);
}
