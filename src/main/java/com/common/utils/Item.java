/*
 * Holds one entry: an integer code, a text label and an enabled flag, with plain getters and
 * setters. The code is boxed and may be null.
 */
package com.common.utils;

public class Item {

    private Integer code;
    private String label;
    private boolean enabled;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
