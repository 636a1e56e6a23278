/*
 * A Variable that holds a list of values, each either literal or flagged byReference. A new
 * instance starts with one empty, by-reference value. After a copy, idChangesAfterCopy looks up
 * every non-blank by-reference value as an old id in the change map and replaces it with the
 * mapped id.
 */
package de.galvimex.starface.module.core.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name="multipleValueVariable")
public class MultipleValueVariable extends Variable {

	
	public static class Value implements Serializable{
		private static final long serialVersionUID = 1L;
		public String value;
		public boolean byReference;
	}

	private static final long serialVersionUID = 1L;
	private List<Value> values = new ArrayList<Value>(1);
	
	public MultipleValueVariable(){
		Value value = new Value();
		value.value = "";
		value.byReference = true;
		values.add(value);
	}

	@XmlElement (name = "item")
	@XmlElementWrapper (name = "values")
	public List<Value> getValues() {
		return values;
	}

	public void setValues(List<Value> values) {
		this.values = values;
	}

	@Override
	public void idChangesAfterCopy(Map<String, String> changes){
		super.idChangesAfterCopy(changes);
		if (this.values != null) {
			for (Value val : this.values) {
				// Literal values and blank ids are left alone; an id missing from the map, or
				// mapped to a blank string, keeps its old value.
				if (val.byReference && !StringUtils.isBlank(val.value)) {
					String newId = changes.get(val.value);
					if (StringUtils.isNotBlank(newId)) {
						val.value = newId;
					}
				}
			}
		}		
	}
}
