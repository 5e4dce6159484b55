/** What Physics.sweep found on a segment. */
final class TraceResult {
    boolean hit;
    boolean blocked;
    int distance;
    int hitX;
    int hitY;
}
