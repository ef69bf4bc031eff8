/**
 * Holds one static method whose body does nothing when called.
 */
public class NoOp {
    public static void doNothing() {
    }
}
