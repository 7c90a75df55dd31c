/*
 * Plain value holder; drawableID is stored as passed, and the tests read it as a drawable resource
 * id.
 */
package info.telsavo.rasteniya.classes;

/**
 * A drawer item: its text and icon.
 */
public class Navigation {
	public String text;
	public int drawableID;

	public Navigation(String text, int drawableID) {
		this.text = text;
		this.drawableID = drawableID;
	}
}
