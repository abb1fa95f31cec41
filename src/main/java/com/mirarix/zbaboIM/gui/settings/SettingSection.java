/*
 * Section header entry for settings lists: the constructor always sets the section flag to true
 * and stores the given name.
 */
package com.mirarix.zbaboIM.gui.settings;

public class SettingSection extends SettingItem {
	private String section_name;
	
	public SettingSection (String section_name){
		super(true);
		this.section_name = section_name;
	}
	
	public String getSectionName(){
		return section_name;
	}
	
	public void setSectionName(String section_name){
		this.section_name = section_name;
	}
}
