package com.mirarix.zbaboIM.contacts;

/**
 * One address-book phone row. Gson writes and reads it as {"id":..,"name":"..","phone":".."}, so
 * the field names are part of the server protocol.
 */
public class BasicContact {
	private int id;
	private String name;
	private String phone;

	public BasicContact() {
	}

	public BasicContact(int id, String name, String phone) {
		this.id = id;
		this.name = name;
		this.phone = phone;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
}
