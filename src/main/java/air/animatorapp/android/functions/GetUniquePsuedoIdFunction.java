package air.animatorapp.android.functions;

/**
 * Declares no members; the name is kept exactly as spelled here.
 */
public class GetUniquePsuedoIdFunction extends BaseFunction {
}
