/*
 * Distinct integer action codes, numbered 0 to 6, for load completion, content view, clear and
 * zoom, info, and filter view and apply.
 */
package info.telsavo.rasteniya.util;

public interface IConstants {

	public static final int ACTION_LOAD_COMPLETE = 0;
	
	public static final int ACTION_CONTENT_VIEW = 1;

	public static final int ACTION_CONTENT_CLEAR = 2;

	public static final int ACTION_CONTENT_ZOOM = 3;

	public static final int ACTION_INFO_VIEW = 4;

	public static final int ACTION_FILTER_VIEW = 5;

	public static final int ACTION_FILTER_APPLY = 6;

}
