/** The player: top left corner and size in world units, 1024 a cell. */
final class Player {
    int x;
    int y;
    int width;
    int height;
    boolean facingRight;
    int lives;
    int invulnUntil;
}
