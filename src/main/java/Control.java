/** A key of the player's: 0 strikes, 1 walks left, 2 walks right. */
final class Control {
    /**
     * Set by keyPressed; keyReleased clears it only for the walk keys.
     */
    boolean pressed;
    /**
     * Each FIRE press sets this back to false.
     */
    boolean consumed;
    /** The time until which a strike reaches. */
    int reachUntil;
}
