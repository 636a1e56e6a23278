/*
 * Base for dynamic MBeans that expose a wrapped JavaBean read-only. Attribute metadata comes from
 * reflecting over the object's bean properties, and reads go through Commons BeanUtils. Subclasses
 * supply the MBean info and operations, usually calling createAttributesInfo while building that
 * info. Writes are accepted and have no effect.
 */
package de.galvimex.starface.module.core.management;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

abstract class AbstractMBean<E> implements DynamicMBean {

    private E object;

    public AbstractMBean(E object) {
        this.object = object;
    }

    public E getObject() {
        return object;
    }

    /**
     * Builds one readable, non-writable, non-is attribute for each bean property that
     * PropertyUtils reports for the wrapped object's runtime class. Each attribute is typed by the
     * class name of its property type.
     */
    protected ModelMBeanAttributeInfo[] createAttributesInfo() {
        ArrayList<ModelMBeanAttributeInfo> attributes = new ArrayList<ModelMBeanAttributeInfo>();
        for (PropertyDescriptor desc : PropertyUtils.getPropertyDescriptors(object.getClass())) {
            attributes.add(new ModelMBeanAttributeInfo(desc.getName(), desc.getPropertyType().getName(), "",
                    true, // isReadable
                    false, // isWritable
                    false // isIs
            ));
        }
        return attributes.toArray(new ModelMBeanAttributeInfo[attributes.size()]);
    }

    @Override
    public Object getAttribute(String attribute) throws MBeanException {
        try {
            // Any lookup failure, such as an unknown property name, surfaces as an MBeanException
            // wrapping the cause.
            return BeanUtils.getSimpleProperty(this.object, attribute);
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList ret = new AttributeList();
        // A failing attribute yields an empty-string value instead of aborting the batch. Only
        // attributes whose getter returned null are left out of the result.
        for (String name : attributes) {
            Object val = null;
            try {
                val = this.getAttribute(name);
            } catch (Exception e) {
                val = "";
            }
            if (val != null) {
                ret.add(new Attribute(name, val));
            }
        }
        return ret;
    }

    @Override
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        // not used
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        // not used
        return attributes;
    }
}
