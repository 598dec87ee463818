/*
 * Check kinds, each registered by name so get can resolve them from strings.
 */
package genome.workflow.paramcheck;

import lmu.utils.EnumGetter;

public enum ParamCheckType {
    FILE, DIRECTORY;

    ParamCheckType() {
        EnumGetter.add(this+"", this);
    }
    public static ParamCheckType get(String n) {
        return EnumGetter.get(n, true);
    }
    
}
