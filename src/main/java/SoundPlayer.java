import javax.microedition.media.Manager;

/** Short tones through MMAPI. */
final class SoundPlayer {
    public static void play() {
        try {
            Manager.playTone(72, 40, 60);
        } catch (Exception noSound) {
            // A phone without sound only loses the tone.
        }
    }
}
