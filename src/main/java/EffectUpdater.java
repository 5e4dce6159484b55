/**
 * Advances the five particle slots in GameCanvas.particles once per call. A first pass expires
 * particles past their expire time and moves the rest by Verlet-style integration: the last step
 * damped by 254/256 plus a fixed acceleration. A second pass kills particles beyond the world's
 * right or bottom edge, or near the player when the checked conditions hold, the latter with a
 * sound.
 */
final class EffectUpdater {
    public static void updateEffects() {
        int i;
        Particle particle;
        int oldX;
        for(i = 0; i < 5; ++i) {
            if ((particle = GameCanvas.particles[i]).alive) {
                if (particle.expire < GameCanvas.now) {
                    particle.alive = false;
                } else {
                    oldX = particle.x;
                    int oldY = particle.y;
                    // Example: x 5000 and prevX 4000 add (1000*254)>>8 = 992 before accelX.
                    particle.x += (particle.x - particle.prevX) * 254 >> 8;
                    particle.x += particle.accelX;
                    particle.y += (particle.y - particle.prevY) * 254 >> 8;
                    particle.y += particle.accelY;
                    particle.prevX = oldX;
                    particle.prevY = oldY;
                }
            }
        }

        for(i = 0; i < 5; ++i) {
            if ((particle = GameCanvas.particles[i]).alive) {
                if (particle.x <= GameCanvas.worldWidth << 10 && particle.y <= GameCanvas.worldHeight << 10) {
                    if (GameCanvas.states[0] != 16 && GameCanvas.lockTarget == -1 && GameCanvas.absValue(particle.x - GameCanvas.player.x) < 512 && GameCanvas.absValue(particle.y - (GameCanvas.player.y - 1024)) < 800) {
                        particle.alive = false;
                        SoundPlayer.play();
                    }
                } else {
                    particle.alive = false;
                }
            }
        }

    }
}
