package com.mirarix.zbaboIM.gui.settings;

/**
 * A setting row. id is the title's string resource, which the adapter uses as the row's key; img
 * is a drawable resource or -1 for none. The checked state is not kept: the adapter reads it from
 * SettingManager when it draws a checkbox row.
 */
public class Setting extends SettingItem {
	private int id;
	private int img;
	private String title;
	private String description;
	private boolean is_checkbox;

	public Setting(int id, int img, String title, String description, boolean is_checkbox, boolean is_checked) {
		super(false);
		this.id = id;
		this.img = img;
		this.title = title;
		this.description = description;
		this.is_checkbox = is_checkbox;
	}

	public int getId() {
		return id;
	}

	public int getImg() {
		return img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isCheckbox() {
		return is_checkbox;
	}
}
