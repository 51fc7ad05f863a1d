/*
 * Holds one sound entry. Its shallow clone is enough, since every field is immutable or a
 * primitive.
 */
package com.lantaza.asoftmurmur;

public class StateSound implements Cloneable {
    public Integer sortKey;
    public String label;
    public String key;
    public double volume;
    public String loadState;

    @Override
    public Object clone() {
        StateSound cloned;
        try {
            cloned = (StateSound) super.clone();
        } catch (CloneNotSupportedException e) {
            cloned = new StateSound();
        }

        return cloned;
    }
}
