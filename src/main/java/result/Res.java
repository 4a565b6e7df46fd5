package result;

/**
 * The result a callbacks.Callback2 holds and hands to its listener.
 */
public class Res {
}
