package java.lang;

/**
 * The root of the card's class hierarchy.
 */
public class Object {

    public Object() {
    }
}
