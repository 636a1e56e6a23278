/*
 * Adds a validation regular expression and a maximum length to a single-value config. Both are
 * plain properties carried over by clone(), and both enter hashCode and equals along with the
 * superclass result. maxLength is 0 and validationRegexp is null until set.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.model.Variable;

import org.apache.commons.lang3.SerializationUtils;

public class SimpleInputConfig extends SingleValueConfig {

    private static final long serialVersionUID = -3713621777306026100L;
    
    private String validationRegexp;
    private int maxLength;

    public SimpleInputConfig(final Variable variable) {
        super(variable);
    }

    @Override
    public SimpleInputConfig clone() {
        return SerializationUtils.clone(this);
    }
    
    @Override
    
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // maxLength is folded in as its plain int value, e.g. 0 adds nothing beyond the
        // multiplication.
        result = prime * result + maxLength;
        result = prime * result + ((validationRegexp == null) ? 0 : validationRegexp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        SimpleInputConfig other = (SimpleInputConfig) obj;
        // Compared before the pattern, since the int check is cheaper.
        if (maxLength != other.maxLength) return false;
        if (validationRegexp == null) {
            if (other.validationRegexp != null) return false;
        } else if (!validationRegexp.equals(other.validationRegexp)) return false;
        return true;
    }

    public String getValidationRegexp() {
        return validationRegexp;
    }

    public void setValidationRegexp(String validationRegexp) {
        this.validationRegexp = validationRegexp;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

}
