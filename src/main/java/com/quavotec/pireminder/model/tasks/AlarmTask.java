/*
 * Task of type "alarm" whose display text prefixes the raw value; unlike the base class, getValue
 * here returns the value even when null.
 */
package com.quavotec.pireminder.model.tasks;

public class AlarmTask  extends TaskBase {

	private static final long serialVersionUID = 1L;
	
	public static String DEFAULT_VALUE_STR = "Show Alarm with message :MESSAGE:";
	
	private static final String TYPE = "alarm";
	
	public AlarmTask() {
		super();
		super.setType(TYPE);
	}


	@Override
	public String getValueString() {
		return "Show Alarm with message: " + this.value;
	}

	
	@Override
	public Object getValue(){
		return this.value;
	}


}
