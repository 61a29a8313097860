/*
 * Carries one public int id and holds no other state.
 */
package me.ixvera.masks.contact;

public class ContactEvent {

	public int id;
	
	
}
