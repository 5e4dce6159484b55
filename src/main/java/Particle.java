/** One of the particles that a caught bug throws out; EffectUpdater moves it. */
final class Particle {
    boolean alive;
    int expire;
    int x;
    int y;
    int prevX;
    int prevY;
    int accelX;
    int accelY;
}
