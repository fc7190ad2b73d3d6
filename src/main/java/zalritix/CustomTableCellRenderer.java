/*
 * Declares an empty public class in the zalritix package that has no fields or methods.
 */
package zalritix;

public class CustomTableCellRenderer {
}
