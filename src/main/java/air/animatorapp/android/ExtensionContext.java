package air.animatorapp.android;

/**
 * Declares no members; MainExActivity keeps a field of this type that nothing reads or writes.
 */
public class ExtensionContext {
}
