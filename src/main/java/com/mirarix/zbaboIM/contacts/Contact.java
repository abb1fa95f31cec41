package com.mirarix.zbaboIM.contacts;

/**
 * An address-book contact. Only used as the element type of ContactManager's contact list.
 */
public class Contact {
}
