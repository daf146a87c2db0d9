/*
 * Declares an empty class that adds nothing to BaseFunction.
 */
package air.animatorapp.android.functions;

public class ShareImageFBFunction extends BaseFunction {

}
