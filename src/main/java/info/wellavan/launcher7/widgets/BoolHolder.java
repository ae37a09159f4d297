/*
 * Mutable boolean box that lets a callee report a flag back.
 */
package info.wellavan.launcher7.widgets;

public class BoolHolder {
	public boolean value;
}
