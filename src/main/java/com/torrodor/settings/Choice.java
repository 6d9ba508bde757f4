/*
 * Holds an integer id, a display label and an enabled flag, none of which change after
 * construction. Equality and hashing use only the id and the flag, so two choices that differ only
 * in label compare equal.
 */
package com.torrodor.settings;

public class Choice {

    private int id;
    private String label;
    private boolean enabled;

    public Choice(int id, String label) {
        this(id, label, true);
    }

    public Choice(int id, String label, boolean enabled) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Choice)) {
            return false;
        }

        Choice choice = (Choice) object;
        if (this.getId() != choice.getId() || this.isEnabled() != choice.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares; for example, id 2 enabled gives 31 *
        // 2 + 1 = 63.
        return 31 * this.id + (this.enabled ? 1 : 0);
    }
}
