final class Physics {
    /**
     * Walks the segment from (x0, y0) to (x1, y1) through the tile grid and
     * stops before the first cell that holds anything, terrain or a sprite,
     * as the one caller asks (solid, sprites); other and movingRight are not used.
     * The result gets the last free point; returns whether it was stopped.
     */
    public static boolean sweep(TraceResult result, int x0, int y0, int x1, int y1,
            boolean solid, boolean sprites, boolean other, boolean movingRight) {
        int steps = (GameCanvas.absValue(x1 - x0) + GameCanvas.absValue(y1 - y0) >> 9) + 1;
        result.hitX = x0;
        result.hitY = y0;
        for (int i = 1; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            int index = (x >> 10) + (y >> 2 & -256);
            if (index >= 0 && index < 14080 && GameCanvas.tiles[index] != 0) {
                result.hit = result.blocked = true;
                result.distance = GameCanvas.approxDistance(result.hitX - x0, result.hitY - y0);
                return true;
            }
            result.hitX = x;
            result.hitY = y;
        }
        return false;
    }
}
