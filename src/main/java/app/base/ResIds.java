/*
 * Gathers the app.base id tables under ResIds.
 */
package app.base;

/**
 * The resource tables under one name: ResIds.X is the table app.base.X.
 */
public abstract class ResIds {
	/**
	 * Each nested class adds no members; it only inherits the statics of the same-named app.base
	 * table, so ResIds.StringIds reaches them.
	 */
	public static abstract class ResourceIds extends app.base.ResourceIds {}
	public static abstract class ArrayIds extends app.base.ArrayIds {}
	public static abstract class StringIds extends app.base.StringIds {}
	public static abstract class LayoutIds extends app.base.LayoutIds {}
	public static abstract class MenuIds extends app.base.MenuIds {}
	public static abstract class StyleIds extends app.base.StyleIds {}
	public static abstract class DrawableIds extends app.base.DrawableIds {}
	public static abstract class ViewIds extends app.base.ViewIds {}
}
