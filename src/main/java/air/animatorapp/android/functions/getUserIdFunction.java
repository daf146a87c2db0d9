package air.animatorapp.android.functions;

/**
 * Declares no members; the lowercase class name is kept as it stands.
 */
public class getUserIdFunction extends BaseFunction {

}
