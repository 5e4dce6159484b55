/**
 * Eases the camera and draws the top HUD strip through GameCanvas statics; drawHud reads the
 * cameraX and hudOffset that updateCamera writes.
 */
final class HudRenderer {
    /**
     * Moves cameraX 28/256 of the gap toward targetCameraX<<10 per call (a gap of 10240 moves
     * 1120); gaps under 512 snap, since the step would round to 0 below 10.
     */
    public static void updateCamera() {
        int target = GameCanvas.targetCameraX << 10;
        if (GameCanvas.cameraX < target) {
            if (target - GameCanvas.cameraX < 512) {
                GameCanvas.cameraX = target;
            } else {
                GameCanvas.cameraX += (target - GameCanvas.cameraX) * 28 >> 8;
            }
        } else if (GameCanvas.cameraX > target) {
            if (target - GameCanvas.cameraX > -512) {
                GameCanvas.cameraX = target;
            } else {
                GameCanvas.cameraX += (target - GameCanvas.cameraX) * 28 >> 8;
            }
        }

        // playTime 256 gives (256*36>>9)-36 = -18; from 512 on the strip rests at 0.
        GameCanvas.hudOffset = (GameCanvas.playTime * 36 >> 9) - 36;
        if (GameCanvas.hudOffset > 0) {
            GameCanvas.hudOffset = 0;
        }

    }

    /**
     * Draws the message panel, top strip, time bar, timer icon, life icons, camera value, bug
     * counter and event banner in that order.
     */
    public static void drawHud() {
        int elapsed;
        // Waits 1000 ms after messageStart, then shows strings[119] for 4096 ms and strings[120]
        // for 4096 more; skipped when levelBugs is 0.
        if (GameCanvas.messageStart != -1 && GameCanvas.levelBugs != 0 && (elapsed = GameCanvas.now - GameCanvas.messageStart - 1000) >= 0 && elapsed < 8192) {
            String message = GameCanvas.strings[119];
            if (elapsed >= 4096) {
                message = GameCanvas.strings[120];
            }

            int height = GameCanvas.wrappedTextHeight(0, message, 142);
            int offset;
            // Slide in during the first 512 ms of each 4096 ms half, slide out during the last 512 ms.
            if (elapsed % 4096 < 512) {
                // The linear part climbs from -height toward +height over the 512 ms; the
                // sineTable term adds height/2 scaled by the entry >>10.
                offset = (height << 1) * (elapsed % 4096 % 512) / 512 - height
                        + (height / 2 * GameCanvas.sineTable[511 - (elapsed % 4096 % 512 & 511)] >> 10);
            } else if (elapsed % 4096 >= 3584) {
                offset = height - height * 2 * (elapsed % 4096 % 512) / 512
                        + (height / 2 * GameCanvas.sineTable[elapsed % 4096 % 512 & 511] >> 10);
            } else {
                offset = height;
            }

            int top = GameCanvas.lineHeight(0) + 4 + 3 + 2 + offset;
            GameCanvas.drawPanel(17, top, 142, height, false);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.drawText(0, message, 17, top, 142, height);
        }

        GameCanvas.graphics.setColor(5905408);
        GameCanvas.graphics.fillRect(0, 0, 176, GameCanvas.hudOffset + 14 + 2);
        if (GameCanvas.timeLimit > 0) {
            // Time left in 1/1024 steps: timeLimit 60000 and playTime 15000 give 768, a bar 66 px
            // wide; overtime clamps to 0.
            int progress = ((GameCanvas.timeLimit - GameCanvas.playTime) << 10) / GameCanvas.timeLimit;
            if (progress < 0) {
                progress = 0;
            }

            int barY = GameCanvas.hudOffset + (GameCanvas.lineHeight(0) + 4);
            GameCanvas.graphics.setColor(3355426);
            GameCanvas.graphics.fillRect(44, barY, 88, 3);
            GameCanvas.graphics.setColor(16776994);
            GameCanvas.graphics.fillRect(44, barY, 88 * progress >> 10, 3);
        }

        int sinceTimer;
        // Within 1500 ms of timerStart the icon toggles every 256 ms on bit 8.
        if (GameCanvas.showTimer && ((sinceTimer = GameCanvas.now - GameCanvas.timerStart) > 1500 || (sinceTimer >> 8 & 1) == 0)) {
            GameCanvas.drawIcon(6, 159, GameCanvas.hudOffset + 3 - 1, 17, 0);
        }

        int blink = 0;
        // While lockTarget is ahead of now, an extra life icon shows for 127 of every 256 ms.
        if (GameCanvas.lockTarget > GameCanvas.now && (GameCanvas.lockTarget - GameCanvas.now & 255) < 127) {
            blink = 1;
        }

        int shownLives = GameCanvas.player.lives + blink;

        for(int i = 0; i < 3; ++i) {
            int iconX = 3 + i * 15;
            if (shownLives > i) {
                GameCanvas.drawIcon(79, iconX, GameCanvas.hudOffset, 20, 0);
            }
        }

        // Camera position in cells, centred on x 88.
        String valueText = new StringBuffer().append(GameCanvas.cameraX >> 10).toString();
        int textY = GameCanvas.hudOffset + 2;
        int textX = 88 - (GameCanvas.measureText(0, valueText) >> 1);
        GameCanvas.graphics.setColor(16754174);
        GameCanvas.drawString(0, valueText, textX, textY, 20);
        GameCanvas.drawString(0, new StringBuffer().append(GameCanvas.caughtBugs).append('/').append(GameCanvas.levelBugs).toString(), 0, 204, 36);
        // Banner text is strings[70 + eventState].
        if (GameCanvas.eventState >= 0 && GameCanvas.eventTimer > GameCanvas.now) {
            GameCanvas.drawPanel(0, 4, 176, 60, false);
            GameCanvas.drawBanner(0, GameCanvas.strings[70 + GameCanvas.eventState], 88, 24, 17, 0, 176, false, false);
        }

    }
}
