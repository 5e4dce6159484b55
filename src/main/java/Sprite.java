/** An enemy, bug or goal of the level; SpriteManager moves it. */
final class Sprite {
    boolean active;
    int type;
    int kind;
    int x;
    int y;
    int vx;
    int vy;
    int savedVx;
    int gravity;
    boolean collidable;
    int size;
    int timer;
    int animTimer;
    int nextShot;
    int shotsLeft;
    int parent;
    boolean marked;
    int state;
    int prevX;
    int prevY;
    int depth;
    int minX;
    int maxX;
    boolean facingRight;
    int aimX;
    int aimY;
    int markX;
    int markY;
    int targetX;
    int targetY;
}
