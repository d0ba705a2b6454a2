/*
 * Describes a block by the class name of its bean and a mutable map of property values. Paired
 * getters and setters shape it as a JavaBean, so java.beans XML encoding and decoding can
 * round-trip it through getProperties and setProperties.
 */
package jp.quasanix.hasctool.core.blockdiagram.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A block that runs a Java bean of its runtime class, with the bean's property values.
 */
public class BeanBlock extends AbstractBlock {

	/** The bean's class name. */
	private String runtimeClassName_;

	/** The property values by property name. */
	private Map<String, Object> properties_ = new HashMap<String, Object>();

	/** Gives the bean's class name. */
	public String getRuntimeClassName() {
		return runtimeClassName_;
	}

	/** Sets the bean's class name. */
	public void setRuntimeClassName(final String runtimeClassName) {
		runtimeClassName_ = runtimeClassName;
	}

	/** Gives the live property map. */
	public Map<String, Object> properties() {
		// Returns the same map object as getProperties, so changes made through either one show in
		// the block and are written out by the encoder.
		return properties_;
	}

	/** Gives the property map, for XMLEncoder. */
	public Map<String, Object> getProperties() {
		return properties_;
	}

	/** Sets the property map, for XMLDecoder. */
	public void setProperties(final Map<String, Object> properties) {
		// Replaces the map object, so a map obtained earlier from properties() no longer belongs
		// to this block after the call.
		properties_ = properties;
	}

	/** Gives a property's value. */
	public Object getProperty(final String name) {
		// Gives null both for a property that was never set and for one explicitly set to null,
		// since HashMap allows null values.
		return properties_.get(name);
	}

	/** Sets a property's value. */
	public void setProperty(final String name, final Object value) {
		properties_.put(name, value);
	}
}
