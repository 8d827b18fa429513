package java.lang;

/**
 * The superclass of everything that can be thrown on the card.
 */
public class Throwable {

    public Throwable() {
    }
}
