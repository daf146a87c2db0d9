/*
 * Declares an empty class that the other function classes here extend.
 */
package air.animatorapp.android.functions;

public class BaseFunction {

}
