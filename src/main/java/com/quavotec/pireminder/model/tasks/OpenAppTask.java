/*
 * Task of type "open_app" whose display text prefixes the raw value; unlike the base class,
 * getValue here returns the value even when null.
 */
package com.quavotec.pireminder.model.tasks;

public class OpenAppTask  extends TaskBase {


	private static final long serialVersionUID = 1L;

	private static final String TYPE = "open_app";
	
	public static String DEFAULT_VALUE_STR = "Open app :MESSAGE:";
	
	public OpenAppTask() {
		super();
		super.setType(TYPE);
	}

	@Override
	public String getValueString() {
		return "Open app: " + this.value;
	}

	
	@Override
	public Object getValue(){
		return this.value;
	}


}
