// Stand-in for Chaquopy's PyObject: a module, whose functions callAttr runs in the Python child
// of Python.java, or a value that such a call returned.
package com.chaquo.python;

public class PyObject {
    private final String module;
    private final Object value;

    PyObject(String module, Object value) {
        this.module = module;
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        return new PyObject(null, Python.getInstance().call(module, name, args));
    }

    public int toInt() {
        return ((Number) value).intValue();
    }
}
