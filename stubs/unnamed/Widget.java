/*
 * Stand-in for the cross-promotion component's widget type that Display.addWidget hands on to the
 * component; the component itself can't be had.
 */
package unnamed;

public class Widget {
}
