/*
 * Base type for settings list entries, holding a single flag that marks section headers.
 */
package com.mirarix.zbaboIM.gui.settings;

public class SettingItem {
	private boolean is_section;
	
	public SettingItem (boolean is_section){
		this.is_section = is_section;
	}
	
	public boolean isSection(){
		return is_section;
	}
	
	public void setIsSection(boolean is_section){
		this.is_section = is_section;
	}
}
