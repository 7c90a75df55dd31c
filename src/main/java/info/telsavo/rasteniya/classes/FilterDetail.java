/*
 * Plain value holder whose public fields are stored as passed; isSelected can be flipped in place
 * without rebuilding the object.
 */
package info.telsavo.rasteniya.classes;

/**
 * One value of a filter group: its FILTER row id, its text and whether it is selected.
 */
public class FilterDetail {
	public int id;
	public String name;
	public boolean isSelected;

	public FilterDetail(int id, String name, boolean isSelected) {
		this.id = id;
		this.name = name;
		this.isSelected = isSelected;
	}
}
