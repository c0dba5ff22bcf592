/*
 * Serializable, cloneable reminder task model holding an id, server id, name, type, a string value
 * and a map of custom attributes. Subclasses set the type and may change how the value is shown.
 * UI helpers read the attributes map: the "action", "action_icon", "action_btn", "action_value"
 * and "speech" keys choose a button's icon, text, color and value and whether speech is on. Each
 * helper has a fallback for when the map or key is missing. Equality and hashing rest on the id
 * alone.
 */
package com.quavotec.pireminder.model.tasks;

import app.support.AppLog;
import app.support.LinkUtils;

import android.content.Context;
import android.graphics.Color;

import com.quavotec.pireminder.R;

import java.io.Serializable;
import java.util.Map;

public class TaskBase  implements Serializable, Cloneable {
	

	/**
	 * Object.clone copies fields shallowly, so the copy shares the same customAttributes map
	 * instance with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// Two distinct tasks are equal only when they have the same class and the same non-null
		// id; a null or zero id on this task makes it unequal to everything but itself.
		if (obj == null || obj.getClass() != getClass() || this.id == null
				|| this.id == 0L) {
			return false;
		}

		TaskBase other = (TaskBase) obj;

		if (null == other.getId()) {
			return false;
		}
		return other.getId().equals(this.id);

	}

	private static final long serialVersionUID = 1L;

	protected Long id;
	protected Long serverId;
	protected String value;
	protected Map<String, String> customAttributes;
	protected String type;

	protected String name;


	public TaskBase(Long id) {
		this.id = id;
	}
	
	/**
	 * Parses the "action" attribute as an int, e.g. "3" gives 3; a missing map or key gives -1,
	 * and a non-numeric value is logged and also gives -1.
	 */
	public int getAction() {
		try {
			if(customAttributes == null) {
				return -1;
			}
			if(customAttributes.containsKey("action")) {
				String actionStr = LinkUtils.getAttrOrNull(customAttributes, "action");
				return Integer.parseInt(actionStr);
			}
		} catch(Exception ex) {
			
			AppLog.error("getAction", ex.getMessage());
		}
		
		return -1;
	}
	
	public int getActionButtonIcon(Context ctx, boolean isSmall) {
		
		// The icon key is the "action_icon" attribute when present, else the action number as
		// text, e.g. "-1" with no action. A numeric key matches no case and so gets the folder
		// icon.
		String action_icon = (customAttributes != null && customAttributes.containsKey("action_icon")) ?  customAttributes.get("action_icon") : "" + getAction();
		
		switch(action_icon) {
		
		case "alarm_off":
			return R.drawable.ic_alarm_off_white_48dp;
			
		case "alarm_add":
			return R.drawable.ic_alarm_add_white_48dp;
			
		case "call":
			return R.drawable.ic_call_white_18px;
		case "sms":
			 return R.drawable.ic_message_white_24dp;
		
		
		case "label":
			return  R.drawable.ic_label_outline_white_18dp;
		case "public":
			return R.drawable.ic_public_white_24dp;
		case "card_giftcard":
			return R.drawable.ic_card_giftcard_white_24dp;
			
		case "alarm":
			return R.drawable.ic_alarm_white_24dp;
			
		case "lock":
			return R.drawable.ic_lock_white_24dp;
			
		case "settings_applications":
			return R.drawable.ic_settings_applications_white_18dp;
			
		case "delete":
			return R.drawable.ic_delete_white_24dp;
			
		case "info":
			return R.drawable.ic_info_white_24dp;
			
		case "done":
			return R.drawable.ic_done_white_24dp;
			
		case "grade":
			return R.drawable.ic_grade_white_24dp;
			
		case "share":
			return R.drawable.ic_share;
			
		case "home":
			return R.drawable.ic_home;
			
		case "done_all":
			return R.drawable.ic_done_all_white_24dp;
			
		default:
			
			return  R.drawable.ic_folder_white_24dp;
		
		}
		
		 
	}
	
	public CharSequence getActionButtonText(Context ctx, boolean isSmall) {
		
		
		try {
			
			// With no attributes, or no "action_btn" key, or when the lookup throws, the button
			// shows the open-app string resource.
			if(customAttributes == null ) {
				return ctx.getResources().getText(R.string.text_open_app);
			}
			
			if(customAttributes.containsKey("action_btn")) {
				 
				return customAttributes.get("action_btn");
			}
		
			
		} catch (Exception e) {
			
			AppLog.error("Rule.getActionBut..", e.getMessage());
		}
		return ctx.getResources().getText(R.string.text_open_app);
	}
	
	public int getActionButtonTextColor(Context ctx, boolean isSmall) {
		
		
		
		// Uses the same icon key as getActionButtonIcon; only sms, call and card_giftcard get
		// their own color, and every other key gets white.
		String action_icon = (customAttributes != null && customAttributes.containsKey("action_icon")) ?  customAttributes.get("action_icon") : "" + getAction();
		
		switch(action_icon) {
		
			 
		case "sms":
			 return Color.parseColor("#FDB401");
		
		case "call":
			 return Color.parseColor("#2B4FD1");
			
		case "card_giftcard":
			return Color.parseColor("#c64cad");
			
		default:
			return Color.WHITE;
		
		}
		
	}
	
	public String getActionValue() {
		
		try {
			// A missing map or key returns null, and so does any exception from the lookup, after
			// it is logged.
			if(customAttributes == null) {
				return null;
			}
			if(customAttributes.containsKey("action_value")) {
				return LinkUtils.getAttrOrNull(customAttributes, "action_value");
			}
		} catch(Exception ex) {
			
			AppLog.error("getActionValue", ex.getMessage());
		}
		
		return null;
	}
	
	public boolean isAlarmSpeechEnabled() {
		
		try {
			if(customAttributes == null) {
				return false;
			}
			if(customAttributes.containsKey("speech")) {
				String speechStr = LinkUtils.getAttrOrNull(customAttributes, "speech");
				// Any positive integer turns speech on, e.g. "1" gives true and "0" gives false; a
				// non-numeric value is logged and gives false.
				return Integer.parseInt(speechStr) > 0;
			}
			
			return false;
		} catch(Exception ex) {
			
			AppLog.error("isAlarmSpeechEnabled", ex.getMessage());
		}
		
		return false;
	}

	public TaskBase() {

	}

	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	public Long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Long getServerId() {
		return this.serverId;
	}

	
	/**
	 * A null value yields an empty string. Otherwise the value passes first through
	 * replacePercentTokens with the context and task date, then through
	 * evaluateTemplateExpressions, which works on the first step's output.
	 */
	public Object getTokenizedValue(Context ctx, long taskDateInMilli) {
		if(this.value == null) { 
			return "";
		} 

		String modifiedValue = LinkUtils.replacePercentTokens(ctx, this.value, taskDateInMilli);
		modifiedValue = LinkUtils.evaluateTemplateExpressions(modifiedValue);
		return modifiedValue;
	}
	
	public String getType() {
		return this.type;
	}

	public Object getValue() {
		// An unset value reads as an empty string rather than null, so getValueString gets text to
		// call toString on.
		if (this.value == null) {
			return "";
		}
		return this.value;
	}
	
	public String getValueString() {
		return getValue().toString();
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals; a null id gives 31 * (31 * 1 + 0) = 961, otherwise
		// 31 * (31 + id.hashCode()).
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		
		return prime * result;
	}


	public void setCustomAttributes(Map<String, String> customAttributes) {
		this.customAttributes = customAttributes;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
