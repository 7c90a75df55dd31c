/*
 * Plain value holder: both fields are public and mutable, and they are stored exactly as passed,
 * with no checks.
 */
package info.telsavo.rasteniya.classes;

/**
 * A filter group: its name and its "(selected/total)" count.
 */
public class Filter {
	public String title;
	public String count;

	public Filter(String title, String count) {
		this.title = title;
		this.count = count;
	}
}
