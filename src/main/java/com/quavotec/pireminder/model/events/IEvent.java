package com.quavotec.pireminder.model.events;

/**
 * Interface fields are implicit public static final constants, all null, not per-event state.
 */
public interface IEvent {
	Long id = null;
	String name = null;
	String type = null;
	Object value = null; // could be long time in milliseconds, or location, place or
							// anything else By default it is long

	public Long getId();

	public String getName();

	public String getType();
    String getValueString();
	public Object getValue();

	public void setId(Long id);

	public void setName(String name);

	public void setType(String type);

	public void setValue(Object value);
}
