/*
 * Wraps a json-lib PropertySetStrategy so that a failure while setting one bean property during
 * JSON-to-bean conversion is logged as a warning and skipped, instead of aborting the conversion.
 */
package de.galvimex.starface.persistence.databean.config.line;

import net.sf.json.JSONException;
import net.sf.json.util.PropertySetStrategy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertySetStrategyWrapper extends PropertySetStrategy {

    private static final Logger log = LogManager.getLogger(PropertySetStrategyWrapper.class);

    /**
     * Shared instance around json-lib's default strategy, for callers that need no other
     * behaviour.
     */
    public static final PropertySetStrategyWrapper WRAPPED_DEFAULT =
            new PropertySetStrategyWrapper(PropertySetStrategy.DEFAULT);

    private PropertySetStrategy wrapped;

    public PropertySetStrategyWrapper(PropertySetStrategy original) {
        this.wrapped = original;
    }

    @Override
    public void setProperty(Object bean, String key, Object value) throws JSONException {
        try {
            this.wrapped.setProperty(bean, key, value);
        } catch (Exception e) {
            log.warn("Ignoring error when setting property " + key + " to " + bean.getClass().getSimpleName());
        }
    }

}
