/**
 * Keeps the GameCanvas sprite list: spawnSprite appends at spriteCount, stepSprite runs per-kind
 * behaviour and per-type movement, removeSprite compacts the array, and updateAll drives one tick
 * with player strikes and the level 15 event cycle. Apart from type 2, sprites mark their cell in
 * GameCanvas.tiles with 1, and a full move only enters a cell reading 0, so marks block other
 * sprites. Parent links are array indexes, so removal renumbers them.
 */
final class SpriteManager {
    // The tile grid is 256 cells wide; world coordinates use 1024 units per cell.
    private static int getTile(int x, int y) {
        // Column x>>10 plus row*256, since (y>>2 & -256) equals (y>>10)<<8: x 3072, y 5120 give 3
        // + 1280 = 1283. The 14080 cells are 55 rows; indexes outside read as 0.
        int index;
        return (index = (x >> 10) + (y >> 2 & -256)) >= 0 && index < 14080 ? GameCanvas.tiles[index] : 0;
    }

    private static void setTile(int x, int y, int value) {
        int index;
        // Writes outside the 14080 cells are dropped; the value is narrowed to short.
        if ((index = (x >> 10) + (y >> 2 & -256)) >= 0 && index < 14080) {
            GameCanvas.tiles[index] = (short) value;
        }

    }

    /**
     * Fills a fresh Sprite at sprites[spriteCount], bumps the count and returns the new index,
     * which holds only until a removeSprite at a lower index shifts entries.
     */
    public static int spawnSprite(int mode, int type, int kind, int x, int y, int vx, int vy, int gravity, int shotsLeft, int parent, boolean collidable, boolean clamped, int depth) {
        (GameCanvas.sprites[GameCanvas.spriteCount] = new Sprite()).active = true;
        if (kind == 8) {
            y -= 128;
        }

        GameCanvas.sprites[GameCanvas.spriteCount].type = type;
        GameCanvas.sprites[GameCanvas.spriteCount].kind = kind;
        GameCanvas.sprites[GameCanvas.spriteCount].x = x;
        GameCanvas.sprites[GameCanvas.spriteCount].y = y;
        GameCanvas.sprites[GameCanvas.spriteCount].vx = vx;
        GameCanvas.sprites[GameCanvas.spriteCount].vy = vy;
        // Only moving sprites get velocity jitter of -6 + nextRandom() % 13, so stationary spawns
        // stay put.
        if (vx != 0) {
            GameCanvas.sprites[GameCanvas.spriteCount].vx += -6 + GameCanvas.nextRandom() % 13;
        }

        if (vy != 0) {
            GameCanvas.sprites[GameCanvas.spriteCount].vy += -6 + GameCanvas.nextRandom() % 13;
        }

        // savedVx keeps the jittered speed so kind 1 can restore it after stopping and type 3 can
        // rebuild its walk speed.
        GameCanvas.sprites[GameCanvas.spriteCount].savedVx = GameCanvas.sprites[GameCanvas.spriteCount].vx;
        GameCanvas.sprites[GameCanvas.spriteCount].gravity = gravity;
        GameCanvas.sprites[GameCanvas.spriteCount].collidable = collidable;
        if (type != 2) {
            setTile(GameCanvas.sprites[GameCanvas.spriteCount].x, GameCanvas.sprites[GameCanvas.spriteCount].y, 1);
        }

        // Kinds without a size index keep size 0, so their bounce limits sit at minX and maxX
        // exactly.
        int sizeIndex = -1;
        switch(kind) {
            case 1:
                sizeIndex = 0;
                break;
            case 5:
                sizeIndex = 1;
                break;
            case 7:
                sizeIndex = 2;
                break;
            case 8:
                sizeIndex = 3;
                break;
            case 9:
                sizeIndex = 4;
                break;
            case 10:
                sizeIndex = 5;
                break;
            case 11:
                sizeIndex = 6;
        }

        GameCanvas.sprites[GameCanvas.spriteCount].size = 0;
        if (sizeIndex != -1) {
            // Pixel size to world units at 24 px per 1024: 24 px gives 1024, one cell; 12 px gives
            // 512.
            GameCanvas.sprites[GameCanvas.spriteCount].size = GameCanvas.getPixelSize(sizeIndex) * 1024 / 24;
        }

        // A random start timer desynchronises sprites sharing a timed cycle.
        GameCanvas.sprites[GameCanvas.spriteCount].timer = GameCanvas.nextRandom() % 3000;
        GameCanvas.sprites[GameCanvas.spriteCount].animTimer = 0;
        if (type == 5) {
            GameCanvas.sprites[GameCanvas.spriteCount].timer = GameCanvas.nextRandom() % 10000;
        }

        GameCanvas.sprites[GameCanvas.spriteCount].nextShot = 0;
        GameCanvas.sprites[GameCanvas.spriteCount].shotsLeft = shotsLeft;
        GameCanvas.sprites[GameCanvas.spriteCount].parent = parent;
        GameCanvas.sprites[GameCanvas.spriteCount].marked = false;
        GameCanvas.sprites[GameCanvas.spriteCount].state = 0;
        // 60000 ms is past the 15000 ms wait in stepSprite, so kind 3 releases children on its
        // first step; on level 5 its cap is five.
        if (kind == 3) {
            GameCanvas.sprites[GameCanvas.spriteCount].timer = 60000;
            if (GameCanvas.level == 5) {
                GameCanvas.sprites[GameCanvas.spriteCount].shotsLeft = 5;
            }
        }

        GameCanvas.sprites[GameCanvas.spriteCount].prevX = GameCanvas.sprites[GameCanvas.spriteCount].x;
        GameCanvas.sprites[GameCanvas.spriteCount].prevY = GameCanvas.sprites[GameCanvas.spriteCount].y;
        GameCanvas.sprites[GameCanvas.spriteCount].depth = depth;
        // minX -1 switches off the bounce checks in stepSprite; clamped sprites get minX -2 so the
        // checks run.
        if (clamped) {
            GameCanvas.sprites[GameCanvas.spriteCount].minX = -2;
        } else {
            GameCanvas.sprites[GameCanvas.spriteCount].maxX = -1;
            GameCanvas.sprites[GameCanvas.spriteCount].minX = -1;
        }

        GameCanvas.spriteCount = GameCanvas.spriteCount + 1;
        return GameCanvas.spriteCount - 1;
    }

    /**
     * Shifts later entries down one, keeping order, then decrements each parent index above the
     * removed one so children still point at the same parent.
     */
    private static void removeSprite(int index) {
        GameCanvas.spriteCount--;

        for(int i = index; i < GameCanvas.spriteCount; ++i) {
            GameCanvas.sprites[i] = GameCanvas.sprites[i + 1];
        }

        for(int i = 0; i < GameCanvas.spriteCount; ++i) {
            if (GameCanvas.sprites[i].parent > index) {
                --GameCanvas.sprites[i].parent;
            }
        }

    }

    /**
     * Chooses a new target and delay, then shifts history: aim takes the old prev before prev is
     * overwritten with the position, and nextShot becomes timer + delay.
     */
    private static void updateSprite(Sprite sprite) {
        int targetX = 0;
        int targetY = 0;
        if (sprite.parent != -1) {
            Sprite parent;
            // & 2047 gives 0..2047, so children aim up to 1024 units, one cell, either side of the
            // parent.
            targetX = (parent = GameCanvas.sprites[sprite.parent]).x - 1024 + (GameCanvas.nextRandom() & 2047);
            targetY = parent.y - 1024 + (GameCanvas.nextRandom() & 2047);
        }

        // Default delay is 400 + nextRandom() % 800; state 1 reaches its mark in 400 ms, and state
        // 2 returns to the stored target with a delay of approxDistance(target) >> 16.
        int delay = 400 + GameCanvas.nextRandom() % 800;
        if (sprite.state == 1) {
            sprite.state = 2;
            targetX = sprite.markX;
            targetY = sprite.markY;
            delay = 400;
        } else if (sprite.state == 2) {
            sprite.state = 0;
            if (GameCanvas.approxDistance(GameCanvas.player.x + (GameCanvas.player.width >> 1) - sprite.x, GameCanvas.player.y + (GameCanvas.player.height >> 1) - sprite.y) < GameCanvas.approxDistance(1024, 1024)) {
                SoundPlayer.play();
            }

            targetX = sprite.targetX;
            targetY = sprite.targetY;
            delay = GameCanvas.approxDistance(targetX, targetY) >> 16;
        }

        sprite.aimX = sprite.prevX;
        sprite.aimY = sprite.prevY;
        sprite.prevX = sprite.x;
        sprite.prevY = sprite.y;
        sprite.targetX = targetX;
        sprite.targetY = targetY;
        sprite.nextShot = sprite.timer + delay;
    }

    /**
     * Advances one sprite by delta ms: kind behaviour first, then type movement, gravity, optional
     * sweep collision and the tile-checked move. Type 0 returns before any of the movement.
     */
    private static void stepSprite(int index, int delta) {
        Sprite sprite = GameCanvas.sprites[index];
        sprite.timer += delta;
        sprite.animTimer += delta;
        boolean wasFacingRight = sprite.facingRight;
        // Kind 1 stops and faces the player inside dx ±2500, dy -2048..0 (state 1); after 500 ms,
        // with the player inside ±1800 by ±2500 and facing away, it sounds and holds state 2 for
        // 500 ms. Leaving the box restores savedVx and state 0.
        if (sprite.kind == 1) {
            int dx = GameCanvas.player.x + (GameCanvas.player.width >> 1) - sprite.x;
            int dy = GameCanvas.player.y + (GameCanvas.player.height >> 1) - sprite.y;
            if (sprite.state == 2) {
                if (sprite.timer >= 500) {
                    sprite.state = 1;
                    sprite.timer = 0;
                }
            } else if (sprite.state == 1 && sprite.timer > 500 && dx < 1800 && dx > -1800 && dy < 2500 && dy > -2500
                    && GameCanvas.player.facingRight != sprite.facingRight) {
                sprite.state = 2;
                SoundPlayer.play();
                sprite.timer = 0;
            } else if (sprite.state != 2 && dy > -2048 && dy < 0 && dx < 2500 && dx > -2500) {
                // The timer resets only on entering state 1, so the 500 ms counts from first
                // sight.
                if (sprite.state != 1) {
                    sprite.timer = 0;
                }

                sprite.state = 1;
                // Saving only nonzero vx stops the second tick in state 1 from storing 0, which
                // would leave the sprite unable to resume.
                if (sprite.vx != 0) {
                    sprite.savedVx = sprite.vx;
                }

                sprite.vx = 0;
                sprite.facingRight = dx > 0;
            } else if (sprite.state != 0) {
                sprite.state = 0;
                sprite.vx = sprite.savedVx;
            }
        }

        switch(sprite.kind) {
            case 3:
            case 4:
                // Kinds 3/4 refill children until nextShot, the live count, reaches shotsLeft:
                // each tick on level 5, otherwise once nextShot is 0 and the timer hits 15000. A
                // kind 5 kill zeroes the timer, so the refill comes 15 s after the last child
                // dies.
                if (GameCanvas.states[0] != 3 && (GameCanvas.level == 5 || sprite.nextShot == 0 && sprite.timer >= 15000)) {
                    int originX;
                    int originY;
                    if (GameCanvas.level == 5) {
                        originX = GameCanvas.focusX;
                        originY = GameCanvas.focusY;
                    } else {
                        originX = sprite.x;
                        originY = sprite.y;
                    }

                    while(sprite.nextShot < sprite.shotsLeft) {
                        // Each child is type 8, kind 5, within ±512 of the origin, with this
                        // sprite as parent; updateSprite gives it a first target.
                        int spawned = spawnSprite(2, 8, 5, originX - 512 + (GameCanvas.nextRandom() & 1023), originY - 512 + (GameCanvas.nextRandom() & 1023), 0, 0, 0, 0, index, false, false, 0);
                        updateSprite(GameCanvas.sprites[spawned]);
                        ++sprite.nextShot;
                    }
                }
                break;
            default:
                break;
        }

        // Kind 8 goes 0 to 1 within approxDistance(2048, 3072) with dy < 0, 1 to 2 after 500 ms, 2
        // to 0 beyond approxDistance(4096, 4096); within approxDistance(1500, 3072) it holds state
        // 3, sounding each tick inside ±768 by -2048..0, and drops to 2 on leaving. Negative
        // states, set by a strike, skip this.
        if (sprite.kind == 8 && sprite.state >= 0) {
            int dx = GameCanvas.player.x + (GameCanvas.player.width >> 1) - sprite.x;
            int dy = GameCanvas.player.y + (GameCanvas.player.height >> 1) - sprite.y;
            if (sprite.state == 3 && dx > -768 && dx < 768 && dy > -2048 && dy < 0) {
                SoundPlayer.play();
            } else if (GameCanvas.approxDistance(dx, dy) < GameCanvas.approxDistance(1500, 3072) && dy < 0) {
                if (sprite.state != 3) {
                    sprite.timer = 0;
                }

                sprite.state = 3;
            } else if (sprite.state == 3) {
                sprite.state = 2;
                sprite.timer = 0;
            } else if (sprite.state == 1 && sprite.timer >= 500) {
                sprite.state = 2;
                sprite.timer = 0;
            } else if (sprite.state == 0 && GameCanvas.approxDistance(dx, dy) < GameCanvas.approxDistance(2048, 3072) && dy < 0) {
                sprite.state = 1;
                sprite.timer = 0;
            } else if (sprite.state == 2 && GameCanvas.approxDistance(dx, dy) > GameCanvas.approxDistance(4096, 4096)) {
                sprite.state = 0;
                sprite.timer = 0;
            }
        }

        if (sprite.kind == 2) {
            int dx = GameCanvas.player.x + (GameCanvas.player.width >> 1) - sprite.x;
            int dy = GameCanvas.player.y + (GameCanvas.player.height >> 1) - sprite.y;
            if ((GameCanvas.nextRandom() & 3) == 0) {
                GameCanvas.nextRandom();
                GameCanvas.nextRandom();
            }

            // Each tick of contact pushes invulnUntil to now + 5000 while the player stays within
            // approxDistance(512, 1024).
            if (GameCanvas.approxDistance(dx, dy) < GameCanvas.approxDistance(512, 1024)) {
                GameCanvas.player.invulnUntil = GameCanvas.now + 5000;
            }
        }

        if (sprite.type == 0) {
            return;
        }

        // Clearing its own cell first keeps the getTile test below from seeing the sprite's own
        // mark.
        setTile(sprite.x, sprite.y, 0);
        switch(sprite.type) {
            case 1:
            case 2:
                // Bounce within [minX + size/2, maxX - size/2]: size 1024 and minX 0 put the left
                // wall at 512.
                if (sprite.minX != -1) {
                    if (sprite.x + sprite.vx < sprite.minX + (sprite.size >> 1)) {
                        sprite.x = sprite.minX + (sprite.size >> 1);
                        sprite.vx = -sprite.vx;
                    }

                    if (sprite.x + sprite.vx > sprite.maxX - (sprite.size >> 1)) {
                        sprite.x = sprite.maxX - (sprite.size >> 1);
                        sprite.vx = -sprite.vx;
                    }
                }

                if (sprite.kind == 7 && sprite.timer > 4000) {
                    sprite.timer = GameCanvas.nextRandom() & 1023;
                }
                break;
            case 3:
                // Type 3 walks during the first 500 ms of each cycle and stands until 3000, then
                // restarts at 0..127. Walking bounces at the limits or takes |savedVx| in the
                // facing direction; with no limits it walks at -70.
                if (sprite.timer < 500) {
                    if (sprite.minX != -1) {
                        if (sprite.x + sprite.vx < sprite.minX + (sprite.size >> 1)) {
                            sprite.x = sprite.minX + (sprite.size >> 1);
                            sprite.vx = -sprite.vx;
                            break;
                        }

                        if (sprite.x + sprite.vx > sprite.maxX - (sprite.size >> 1)) {
                            sprite.x = sprite.maxX - (sprite.size >> 1);
                            sprite.vx = -sprite.vx;
                            break;
                        }

                        if (sprite.facingRight) {
                            sprite.vx = sprite.savedVx > 0 ? sprite.savedVx : -sprite.savedVx;
                            break;
                        }

                        sprite.vx = sprite.savedVx > 0 ? -sprite.savedVx : sprite.savedVx;
                        break;
                    }

                    sprite.vx = -70;
                    break;
                }

                if (sprite.timer > 3000) {
                    sprite.timer = GameCanvas.nextRandom() & 127;
                    break;
                }

                sprite.vx = 0;
                break;
            case 5:
                // Facing is re-rolled once per cycle as the timer crosses 2750: with delta 32,
                // 2752 fires because 2720 was below. Past 3000 it hops with vx ±80, vy -250.
                if (GameCanvas.level != 15 && sprite.timer >= 2750 && sprite.timer - delta < 2750) {
                    sprite.facingRight = (GameCanvas.nextRandom() & 1) == 0;
                }

                if (sprite.timer > 3000) {
                    sprite.vx = sprite.facingRight ? 80 : -80;
                    sprite.vy = -250;
                    sprite.timer = 0;
                }
                break;
            case 8:
                // Type 8 flight: state 0 hovers near the parent, 1 closes on a point beside the
                // player, 2 dives; each damps velocity and adds a fraction of the offset to its
                // aim.
                switch(sprite.state) {
                    case 0:
                        if (GameCanvas.level != 5) {
                            int dx = GameCanvas.player.x + (GameCanvas.player.width >> 1) - sprite.x;
                            int dy = GameCanvas.player.y + (GameCanvas.player.height >> 1) - sprite.y;
                            // Keeps hovering unless the parent is -1, or after 3000 ms with dy > 0
                            // and the player within 4096 units (4096² = 16777216); level 5 goes
                            // straight to state 1.
                            if ((sprite.timer <= 3000 || dy <= 0 || dx * dx + dy * dy >= 16777216) && sprite.parent != -1) {
                                // A new aim within ±512 of the parent is picked every 1000 ms of
                                // timer.
                                if (sprite.nextShot <= sprite.timer) {
                                    Sprite parent = GameCanvas.sprites[sprite.parent];
                                    sprite.aimX = parent.x + (GameCanvas.nextRandom() & 1023) - 512;
                                    sprite.aimY = parent.y + (GameCanvas.nextRandom() & 1023) - 512;
                                    sprite.nextShot = sprite.timer + 1000;
                                }

                                int toAimX = sprite.aimX - sprite.x;
                                int toAimY = sprite.aimY - sprite.y;
                                // Velocity keeps 120/128 and gains 1/64 of the offset: toAimX 6400
                                // adds 100.
                                sprite.vx = (sprite.vx * 120 >> 7) + (toAimX >> 6);
                                sprite.vy = (sprite.vy * 120 >> 7) + (toAimY >> 6);
                                if (sprite.timer < 1000) {
                                    sprite.vy -= 5;
                                }
                                break;
                            }
                        }

                        sprite.state = 1;
                        sprite.timer = 0;
                        break;
                    case 1: {
                        // The point is 2048 units ahead on the player's facing side; within 1000
                        // units (1000000 = 1000²) the aim locks 512 above the player's centre,
                        // state 2 starts and vy kicks to -500.
                        int dx = GameCanvas.player.x + (GameCanvas.player.width >> 1) + (GameCanvas.player.facingRight ? 2048 : -2048) - sprite.x;
                        int dy = GameCanvas.player.y + (GameCanvas.player.height >> 1) - 64 - sprite.y;
                        if (dx * dx + dy * dy < 1000000) {
                            sprite.aimX = GameCanvas.player.x + (GameCanvas.player.width >> 1);
                            sprite.aimY = GameCanvas.player.y + (GameCanvas.player.height >> 1) - 512;
                            sprite.state = 2;
                            sprite.timer = 0;
                            sprite.vy = -500;
                            break;
                        }

                        sprite.vx = (sprite.vx * 122 >> 7) + (dx >> 9);
                        sprite.vy = (sprite.vy * 122 >> 7) + (dy >> 9);
                        break;
                    }
                    case 2: {
                        int dx = GameCanvas.player.x + (GameCanvas.player.width >> 1) - sprite.x;
                        int dy = GameCanvas.player.y + (GameCanvas.player.height >> 1) - 800 - sprite.y;
                        int distanceSq;
                        // Hit when within 512 units (262144 = 512²) of a point 800 above the
                        // centre with vy > 60; distanceSq >= 0 rejects sums that overflowed int.
                        if ((distanceSq = dx * dx + dy * dy) >= 0 && distanceSq < 262144 && sprite.vy > 60) {
                            SoundPlayer.play();
                            sprite.state = 0;
                            break;
                        }

                        int toAimX = sprite.aimX - sprite.x;
                        int toAimY = sprite.aimY - sprite.y;
                        // Before 800 ms vy is scaled by 195/128 minus 15, so -500 becomes -777 and
                        // is clamped to -126; later it steers with 1/32 of the offset. Reaching
                        // the aim or 2500 ms returns to state 0 with nextShot 0, so a new hover
                        // aim comes at once.
                        if (toAimX * toAimX + toAimY * toAimY >= 262144 && sprite.timer <= 2500) {
                            if (sprite.timer < 800) {
                                sprite.vx = sprite.vx * 95 >> 7;
                                sprite.vy = (sprite.vy * 195 >> 7) - 15;
                                break;
                            }

                            sprite.vx = (sprite.vx * 95 >> 7) + (toAimX >> 5);
                            sprite.vy = (sprite.vy * 95 >> 7) + (toAimY >> 5);
                            break;
                        }

                        sprite.state = 0;
                        sprite.timer = 0;
                        sprite.nextShot = 0;
                        break;
                    }
                    default:
                        break;
                }

                // Speeds clamp to ±126 per tick; the early break only skips the upper vy check,
                // and gravity still follows.
                if (sprite.vx < -126) {
                    sprite.vx = -126;
                } else if (sprite.vx > 126) {
                    sprite.vx = 126;
                }

                if (sprite.vy < -126) {
                    sprite.vy = -126;
                    break;
                }

                if (sprite.vy > 126) {
                    sprite.vy = 126;
                }
                break;
            default:
                return;
        }

        sprite.vy += sprite.gravity;
        if (sprite.collidable) {
            // traceResult is shared, so its fields are reset before each sweep; a hit snaps the
            // sprite to hitX/hitY and stops it.
            GameCanvas.traceResult.hit = false;
            GameCanvas.traceResult.blocked = false;
            GameCanvas.traceResult.distance = 0;
            if (Physics.sweep(GameCanvas.traceResult, sprite.x, sprite.y, sprite.x + sprite.vx, sprite.y + sprite.vy, true, true, false, sprite.vx > 0)) {
                sprite.x = GameCanvas.traceResult.hitX;
                sprite.y = GameCanvas.traceResult.hitY;
                sprite.vx = 0;
                sprite.vy = 0;
            }
        }

        // A full move only enters a cell reading 0; otherwise vx flips one time in four and only x
        // moves.
        if (getTile(sprite.x + sprite.vx, sprite.y + sprite.vy) == 0) {
            sprite.x += sprite.vx;
            sprite.y += sprite.vy;
        } else {
            if ((GameCanvas.nextRandom() & 3) == 0) {
                sprite.vx = -sprite.vx;
            }

            sprite.x += sprite.vx;
        }

        // On level 5, a move past x 66560 and y 22528 (column 65, row 22) is undone.
        if (GameCanvas.level == 5 && sprite.x > 66560 && sprite.y > 22528) {
            sprite.x -= sprite.vx;
            sprite.y -= sprite.vy;
        }

        if (sprite.vx != 0) {
            sprite.facingRight = sprite.vx > 0;
        }

        if (sprite.facingRight != wasFacingRight) {
            sprite.animTimer = 0;
        }

        if (sprite.type != 2) {
            setTile(sprite.x, sprite.y, 1);
        }

    }

    /**
     * Runs the level 15 event cycle, then steps sprites and resolves at most one player strike,
     * returning right after it.
     */
    public static void updateAll(int elapsed) {
        if (GameCanvas.level == 15 && GameCanvas.states[0] != 3) {
            if (GameCanvas.eventState >= 0) {
                for(int i = 0; i < GameCanvas.spriteCount; ++i) {
                    Sprite sprite;
                    // While an event runs, a sprite strictly between x 19456 and 20480 ends it:
                    // lives set to 1, the sprite removed, the next event 3000 ms away.
                    if (GameCanvas.sprites[i].active && (sprite = GameCanvas.sprites[i]).x > 19456 && sprite.x < 20480) {
                        GameCanvas.player.lives = 1;
                        SoundPlayer.play();
                        removeSprite(i);
                        GameCanvas.eventTimer = GameCanvas.now + 3000;
                        GameCanvas.eventState = -1;
                        return;
                    }
                }
            } else if (GameCanvas.now > GameCanvas.eventTimer) {
                GameCanvas.eventTimer = GameCanvas.now + 2000;
                // eventCounter cycles 0..3 by & 3 (3 + 1 & 3 = 0) and picks which sprite spawns
                // every 2000 ms.
                GameCanvas.eventCounter = GameCanvas.eventState = GameCanvas.eventCounter + 1 & 3;
                switch(GameCanvas.eventState) {
                    case 0:
                        spawnSprite(2, 3, 11, 39936, 29695, -50, 0, 0, 0, -1, false, false, -1);
                        break;
                    case 1:
                        spawnSprite(2, 1, 1, 2048, 29695, 50, 0, 0, 0, -1, false, false, 0);
                        break;
                    case 2:
                        spawnSprite(2, 5, 2, 36864, 25599, 0, 0, 20, 0, -1, true, false, 0);
                        break;
                    case 3:
                        spawnSprite(2, 1, 5, 1024, 20479, 50, 18, 0, 0, -1, false, false, 0);
                }
            }
        }

        for(int i = 0; i < GameCanvas.spriteCount; ++i) {
            if (GameCanvas.sprites[i].active) {
                Sprite sprite = GameCanvas.sprites[i];
                int dx = GameCanvas.player.x - sprite.x;
                int dy = GameCanvas.player.y - sprite.y;
                // Only sprites within 7509 by 8704 units of the player step, unless an event runs,
                // the type is 8 or the level is 5; each step uses a fixed 32 ms.
                if (GameCanvas.eventState >= 0 || sprite.type == 8 || GameCanvas.level == 5 || GameCanvas.absValue(dx) < 7509 && GameCanvas.absValue(dy) < 8704) {
                    stepSprite(i, 32);
                    if (GameCanvas.fireHeld == 1) {
                        boolean struck;
                        // A strike needs fireHeld 1, a pressed control with reachUntil ahead of
                        // now, the target on the facing side (at most 512 behind) and closer than
                        // approxDistance(1280, 1280).
                        if (GameCanvas.controls[0].reachUntil > GameCanvas.now && GameCanvas.controls[0].pressed) {
                            Sprite target = GameCanvas.sprites[i];
                            int offsetX = target.x - GameCanvas.player.x;
                            int offsetY = target.y - GameCanvas.player.y;
                            if ((GameCanvas.player.facingRight && offsetX > -512 || !GameCanvas.player.facingRight && offsetX < 512) && GameCanvas.approxDistance(offsetX, offsetY) < GameCanvas.approxDistance(1280, 1280)) {
                                // A live kind 8 is knocked to state -1 instead of removed; any
                                // target already at state -1 is not struck.
                                if (target.kind == 8 && target.state >= 0) {
                                    target.state = -1;
                                    target.timer = 0;
                                    struck = true;
                                } else {
                                    struck = target.state != -1;
                                }
                            } else {
                                struck = false;
                            }
                        } else {
                            struck = false;
                        }

                        if (struck) {
                            GameCanvas.eventTimer = GameCanvas.now + 3000;
                            GameCanvas.eventState = -1;
                            setTile(sprite.x, sprite.y, 0);
                            // Kind 9 records shotsLeft in kills and scores scoreFor(shotsLeft); on
                            // level 17 the value 14 also advances the level.
                            if (sprite.kind == 9) {
                                GameCanvas.kills[GameCanvas.killCount] = sprite.shotsLeft;
                                GameCanvas.killCount++;
                                GameCanvas.lastKillTime = GameCanvas.now;
                                if (GameCanvas.level == 17 && sprite.shotsLeft == 14) {
                                    GameCanvas.nextLevel();
                                }

                                GameCanvas.addScore(GameCanvas.scoreFor(sprite.shotsLeft));
                                GameCanvas.playEffect(4);
                            } else {
                                GameCanvas.controls[0].consumed = true;
                                if (sprite.kind == 3 || sprite.kind == 4) {
                                    // The four new children take parent i, and the loop below sets
                                    // every child of i, these included, to -1, so they leave hover
                                    // state 0 on their next step.
                                    for(int j = 0; j < 4; ++j) {
                                        int spawned = spawnSprite(2, 8, 5, sprite.x - 512 + (GameCanvas.nextRandom() & 1023), sprite.y - 512 + (GameCanvas.nextRandom() & 1023), 0, 0, 0, 0, i, false, false, 0);
                                        updateSprite(GameCanvas.sprites[spawned]);
                                        ++sprite.nextShot;
                                    }

                                    for(int j = 0; j < GameCanvas.spriteCount; ++j) {
                                        if (j != i && GameCanvas.sprites[j].parent == i) {
                                            GameCanvas.sprites[j].parent = -1;
                                        }
                                    }

                                    GameCanvas.spawnEnabled = false;
                                }

                                // Killing a kind 5 child lowers its parent's live count and
                                // restarts the parent's 15000 ms wait.
                                if (sprite.kind == 5 && sprite.parent >= 0 && GameCanvas.sprites[sprite.parent].active && GameCanvas.sprites[sprite.parent].nextShot > 0) {
                                    GameCanvas.sprites[sprite.parent].nextShot--;
                                    GameCanvas.sprites[sprite.parent].timer = 0;
                                }

                                if (sprite.kind == 10) {
                                    GameCanvas.addScore(50);
                                    GameCanvas.nextLevel();
                                }

                                if (GameCanvas.sprites[i].kind != 7) {
                                    GameCanvas.addScore(50);
                                }

                                if (GameCanvas.sprites[i].kind == 7) {
                                    SoundPlayer.play();
                                }
                            }

                            if (GameCanvas.sprites[i].kind == 8) {
                                GameCanvas.addScore(50);
                                GameCanvas.controls[0].pressed = false;
                                return;
                            }

                            // Returning right after removal matters: the shift moved later sprites
                            // down, so continuing at i would skip one.
                            removeSprite(i);
                            GameCanvas.controls[0].pressed = false;
                            return;
                        }
                    }
                }
            }
        }

        if (!GameCanvas.controls[0].consumed) {
            GameCanvas.controls[0].consumed = true;
        }

    }
}
