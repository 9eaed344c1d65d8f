/*
 * A grid piece that falls, lands into Board's cell grid and links with landed neighbours. spawn
 * sets the kind, rotation frame, cell and a random fall speed. update then drops the piece row by
 * row, lets Board.player rotate and slide it, and lands it when it can no longer move.
 * propagateMove floods through landed pieces whose open sides match, queuing each on
 * Board.incoming and counting reaches of the right and left columns. setState takes a piece out of
 * the landed state, freeing its cell and resetting its fall, and state 2 plays the death frames
 * until state 3 clears alive. pickKind keeps the share of each of the five kinds near
 * Board.KIND_WEIGHTS.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Walker extends Actor {
    public static Sprite spriteSheet;

    /**
     * Spawns per kind and in total, shared by all pieces and read by pickKind.
     */
    public static int[] spawnCounts = new int[5];
    public static int totalSpawns = 0;

    /**
     * One bit per side of a cell; openMasks combines them.
     */
    public static int flagNone = 0;
    public static int flagUp = 1;
    public static int flagRight = 2;
    public static int flagDown = 4;
    public static int flagLeft = 8;
    public static int allDirections = flagUp | flagRight | flagDown | flagLeft;
    // open sides of each piece, indexed by kind * 4 + frame
    public static int[] openMasks = {
            flagNone, flagNone, flagNone, flagNone,
            allDirections, allDirections, allDirections, allDirections,
            allDirections & ~flagLeft, allDirections & ~flagUp, allDirections & ~flagRight, allDirections & ~flagDown,
            flagDown | flagRight, flagDown | flagLeft, flagLeft | flagUp, flagUp | flagRight,
            flagLeft | flagRight, flagUp | flagDown, flagLeft | flagRight, flagUp | flagDown,
    };
    // sprite frame of each piece, indexed by kind * 4 + frame
    public static int[] frameTable = {
            12, 12, 12, 12,
            3, 3, 3, 3,
            8, 9, 10, 11,
            4, 5, 6, 7,
            1, 2, 1, 2,
    };

    /**
     * Used by setState(2) to start the death animation.
     */
    public static int deathFrame = 13;
    public static int deathTimer = 150;

    /**
     * 0 is falling, 1 landed, 2 dying and 3 done.
     */
    public int state;
    public int kind;
    public int frame;
    /**
     * Chain depth from propagateMove, one more than the piece that reached it. It is reset to 0
     * while Board.incoming is empty.
     */
    public int moveTick;

    /**
     * position is the current cell, and nextPosition the cell the piece is moving to.
     */
    public Rect position = new Rect();
    public Rect nextPosition = new Rect();

    /**
     * Links the piece into Board.incoming.
     */
    public ListNode queueNode = new ListNode(this);
    public ListNode idleNode = new ListNode(this);

    /**
     * The player's time left before landing, in elapsed units, started from waitLimit.
     */
    public int waitTimer;
    /**
     * The Board.routePass in which propagateMove last reached this piece.
     */
    public int routePass;
    public int maxProgress;
    /**
     * progress grows by speed * elapsed up to maxProgress and is used as the fall velocity.
     */
    public int progress;
    public int speed;

    public static int baseSpeed = GameUtil.speedBase;
    public static int defaultMaxProgress = 0;
    /**
     * A sideways step moves at toWorld(cellSize * sideSpeed).
     */
    public static int sideSpeed = 6;
    /**
     * Replaced by the sprite width on every spawn.
     */
    public static int cellSize = 16;

    public static int gridColumns = 6;
    public static int gridRows = 10;
    public static int leftEdgeHits = 0;
    public static int goalHits = 0;
    public static int waitLimit = 300;

    public static void drawFrame(Graphics g, int x, int y, int frame) {
        spriteSheet.draw(g, x, y, frame, 0, 0);
    }

    /**
     * Level 1 uses the first weight row, and levels past the table use the last; level must be at
     * least 1. A kind whose share is below its weight is taken. Example: after 20 spawns, 4 of
     * kind 3 is 20%, so a weight of 25 accepts it.
     */
    public static int pickKind(int level) {
        int roll;
        int attempts = 0;
        int idx = Math.min(Board.KIND_WEIGHTS.length - 1, level - 1);
        do {
            roll = Math.abs(GameCanvas.random.nextInt() % 5);
            int expected = Board.KIND_WEIGHTS[idx][roll];
            // In a do-while, continue jumps to the condition without counting an attempt, so rolls
            // of zero-weight kinds never use up the 50 tries.
            if (0 == expected) continue;

            int actual = (0 == totalSpawns) ? 0 : (100 * spawnCounts[roll] / totalSpawns);
            if (actual < expected) {
                return roll;
            } // end if
            ++attempts;
        } while (attempts < 50);
        // After 50 rejected rolls, the last roll is used anyway.
        return roll;
    } // end pickKind


    public final void spawn(int col, int row, int kind, int frame, int reserved, int maxProgress) {
        super.setSprite(spriteSheet, 0);

        this.kind = kind;
        this.frame = frame;
        this.routePass = 0;
        this.state = 0;

        // The second term is toWorld(r + 5) / 20 with r from nextInt() % 10, which lies in -9..9,
        // so r + 5 lies in -4..14 and can lower the speed.
        int val = baseSpeed / 4 + GameUtil.randomInRange((baseSpeed * 4 - baseSpeed / 4), GameUtil.toWorld(row + 1) / 3);
        this.speed = val + GameUtil.toWorld(GameCanvas.random.nextInt() % 10 + 5) / 20;
        this.progress = 0;
        this.maxProgress = maxProgress;

        // Taken from the sprite before any position is computed, so the cell pitch matches the
        // sprite width: column 3 with 16-pixel sprites gives pixel x 48.
        cellSize = spriteSheet.size.x;

        this.position.x = col;
        this.pixelPos.x = this.position.x * cellSize;
        this.worldPos.x = GameUtil.toWorld(this.pixelPos.x);
        this.position.y = row;
        this.pixelPos.y = this.position.y * cellSize;
        this.worldPos.y = GameUtil.toWorld(this.pixelPos.y);
        this.nextPosition.set(this.position);
        this.alive = true;

        // The piece is placed through Board but kept out of every collision layer.
        Board.placeActor(this, 0);
        GameCanvas.setLayer(this, -1);

        // Clears the queue links so a reused piece does not carry links from its last chain.
        this.queueNode.prev = this.queueNode.next = null;
        this.moveTick = 0;
        this.waitTimer = 0;

        ++Walker.totalSpawns;
        ++Walker.spawnCounts[kind];
    } // end spawn

    public final void update(int elapsed) {
        if (0 == state) {
            if (this == Board.player) {
                // GAME_B, GAME_D and FIRE rotate one frame forward; GAME_A and GAME_C add 3, which
                // is one back mod 4, so 0 becomes 3.
                boolean tapped = GameCanvas.isKeyTapped(Canvas.GAME_B) || GameCanvas.isKeyTapped(Canvas.GAME_D) ||
                        GameCanvas.isKeyTapped(Canvas.FIRE);

                if (tapped) {
                    ++frame;
                    if (frame >= 4) frame -= 4;
                } else if (GameCanvas.isKeyTapped(Canvas.GAME_A) || GameCanvas.isKeyTapped(Canvas.GAME_C)) {
                    frame += 3;
                    if (frame >= 4) frame -= 4;
                }

                // During the player's wait the rest of the update is skipped, but rotation still
                // works. When the timer runs out the piece lands in its current cell.
                if (this.waitTimer > 0) {
                    this.waitTimer = this.waitTimer - elapsed;
                    if (this.waitTimer <= 0) {
                        this.waitTimer = 0;
                        this.state = 1;
                        Board.placeCell(this.position.x, this.position.y, this);
                    }
                    return;
                } // end if
            }

            // The piece stays on its row at the bottom, or when the cell below in its target
            // column is taken.
            int downRow = position.y + 1;
            if (downRow >= gridRows) {
                nextPosition.y = position.y;
            } else if (null != Board.cellAt(nextPosition.x, downRow)) {
                nextPosition.y = position.y;
            } else {
                nextPosition.y = position.y + 1;
            }

            if (this == Board.player) {
                // A sideways move starts only from rest and only into a free cell on the target
                // row. While the piece is already moving, a tap adds or removes one step of speed,
                // within the bounds tested.
                if (0 == this.velocity.x) {
                    if (this.position.x > 0 && GameCanvas.isKeyTapped(Canvas.LEFT)) {
                        int leftCol = this.position.x - 1;
                        if (this.position.x == 0 || null == Board.cellAt(leftCol, nextPosition.y)) {
                            this.nextPosition.x = leftCol;
                            this.velocity.x = -GameUtil.toWorld(cellSize * sideSpeed);
                        }
                    }

                    int rightCol;

                    if (position.x < gridColumns - 1 && GameCanvas.isKeyTapped(Canvas.RIGHT)) {
                        rightCol = position.x + 1;
                        if (rightCol == gridColumns || null == Board.cellAt(rightCol, nextPosition.y)) {
                            nextPosition.x = rightCol;
                            velocity.x = GameUtil.toWorld(cellSize * sideSpeed);
                        }
                    }
                } else {
                    if (GameCanvas.isKeyTapped(Canvas.LEFT) && velocity.x >= -GameUtil.toWorld(cellSize * sideSpeed)) {
                        velocity.x -= GameUtil.toWorld(cellSize * sideSpeed);
                    }

                    if (GameCanvas.isKeyTapped(Canvas.RIGHT) && velocity.x <= GameUtil.toWorld(cellSize * sideSpeed)) {
                        velocity.x += GameUtil.toWorld(cellSize * sideSpeed);
                    }

                }

            }

            // A piece with no target and no velocity lands at once, but the player first gets
            // waitLimit to keep turning it.
            boolean hasTarget = (this.nextPosition.y != this.position.y || this.nextPosition.x != this.position.x);
            if (!hasTarget && 0 == this.velocity.x && 0 == this.velocity.y) {
                if (this == Board.player) {
                    this.waitTimer = waitLimit;
                } else {
                    this.state = 1;
                    Board.placeCell(this.position.x, this.position.y, this);
                }
            } // end if

            // The fall speeds up each frame until maxProgress: with speed 3 and elapsed 100,
            // progress gains 300 per frame.
            this.progress += this.speed * elapsed;
            if (this.progress > this.maxProgress) {
                this.progress = this.maxProgress;
            } // end if

            this.velocity.y = this.progress;

            // When no row change is pending, vertical motion stops and y snaps to the row.
            if (this.nextPosition.y == this.position.y) {
                this.velocity.y = 0;
                this.moveTo(this.pixelPos.x, this.position.y * cellSize);
            } // end if

            if (this == Board.player) {
                // Held DOWN doubles and held UP halves this frame's fall velocity; progress itself
                // is unchanged.
                if (GameCanvas.isKeyHeld(Canvas.DOWN)) {
                    this.velocity.y = this.velocity.y * 2;
                } else if (GameCanvas.isKeyHeld(Canvas.UP)) {
                    this.velocity.y = this.velocity.y / 2;
                }
            } // end if

            super.update(elapsed);

            // The row advances once the pixel y reaches the target row: with 16-pixel cells, going
            // from row 3 to row 4 completes at y 64.
            if (this.pixelPos.y / cellSize == this.nextPosition.y) {
                if (this.velocity.y != 0) {
                    ++this.position.y;
                } // end if
            } // end if

            // Moving right completes when x reaches the next cell's start, for example 64 from
            // column 3. Moving left completes once (x + 16) / 16 < 3, that is at x 31. In both
            // cases speed is zeroed and x snaps to the new cell.
            if (this.nextPosition.x > this.position.x) {
                if (this.pixelPos.x / cellSize > this.position.x) {
                    ++this.position.x;
                    this.velocity.x = 0;
                    this.moveTo(this.position.x * cellSize, this.pixelPos.y);
                } // end if
            } else if (this.nextPosition.x < this.position.x) {
                if ((this.pixelPos.x + cellSize) / cellSize < this.position.x) {
                    --this.position.x;
                    this.velocity.x = 0;
                    this.moveTo(this.position.x * cellSize, this.pixelPos.y);
                } // end if
            } // end if

            return;
        } // end if

        // Landed pieces only wait; their moveTick is cleared once Board.incoming is empty.
        if (1 == this.state) {
            if (0 == Board.incoming.size) {
                this.moveTick = 0;
            }
            return;
        }

        // Dying pieces animate through Actor.update until the frame wraps to 0, then become state
        // 3; the next update clears alive.
        if (2 == state) {
            super.update(elapsed);

            if (spriteFrame == 0) {
                this.setState(3);
            }
        } // end if
        else if (3 == state) {
            alive = false;
        }
    } // end update

    /**
     * Draws at the piece's offset from the overlay and skips cells outside the view. Returns true
     * only for falling or landed pieces. Dying pieces draw their current frame but return false.
     */
    public final boolean draw(Graphics g, Overlay v) {
        int x = pixelPos.x - v.position.x;
        int y = pixelPos.y - v.position.y;

        boolean visible = Rect.overlaps(v.position, v.size, pixelPos, new Rect(cellSize, cellSize));
        if (!visible) {
            return false;
        }

        if (state < 2) {
            drawFrame(g, x, y, frameTable[kind * 4 + frame]);

            if (Board.player == this) {

                // The player's cell gets a yellow outline, shifted by GameUtil's offsets.
                g.setColor(0x00FFFF00);

                g.drawRect(GameUtil.offsetX + x, GameUtil.offsetY + y, cellSize - 1, cellSize - 1);
            }

            return true;
        } else if (state == 2) {
            sprite.draw(g, x, y, spriteFrame, 0, 0);
        }

        return false;
    } // end draw

    /**
     * Spreads a move through connected landed pieces. The piece is reached only if it has an open
     * side facing from. A null from, or a from to the left, needs a left opening. Each piece joins
     * at most once per Board.routePass, which stops cycles. Returns true if the chain reaches
     * the right-hand column through a right opening.
     */
    public final boolean propagateMove(Walker from, int parentTick) {
        if (state != 1 || Board.routePass == routePass) {
            return false;
        }

        // Example: kind 2, frame 1 gives index 9, with every side open except the top.
        int mask = openMasks[kind * 4 + frame];
        boolean matched = true;

        // A from to the right needs a right opening on this piece. In the same column, a from
        // above needs an up opening and a from below a down opening.
        if (null != from && position.x <= from.position.x) {
            if (position.x < from.position.x) {
                matched = flagRight == (flagRight & mask);
            } else if (position.y > from.position.y) {
                matched = flagUp == (flagUp & mask);
            } else if (position.y < from.position.y) {
                matched = flagDown == (flagDown & mask);
            }
        } else {
            matched = flagLeft == (flagLeft & mask);
        }

        if (!matched) {
            return false;
        }

        // The piece is marked and queued before it recurses, so a loop of pieces ends on reaching
        // a marked one. Recursion can be as deep as the grid has cells.
        this.moveTick = parentTick + 1;
        routePass = Board.routePass;
        Board.incoming.append(queueNode);

        boolean moved = false;

        if (flagUp == (flagUp & mask) && position.y > 0) {
            Walker neighbor = Board.cellAt(position.x, position.y - 1);
            // Skips the piece it came from; routePass would also stop that step.
            if (null != neighbor && from != neighbor) {
                moved |= neighbor.propagateMove(this, moveTick);
            }
        }

        if (flagDown == (flagDown & mask) && position.y < gridRows - 1) {
            Walker neighbor = Board.cellAt(position.x, position.y + 1);
            if (null != neighbor && from != neighbor) {
                moved |= neighbor.propagateMove(this, moveTick);
            }
        }

        if (flagLeft == (flagLeft & mask) && position.x > 0) {
            Walker neighbor = Board.cellAt(position.x - 1, position.y);
            if (null != neighbor && from != neighbor) {
                moved |= neighbor.propagateMove(this, moveTick);
            }
        }

        if (flagRight == (flagRight & mask)) {
            // A right opening in the last column reaches the goal and counts a goal hit.
            if (position.x == gridColumns - 1) {
                moved = true;
                ++goalHits;
            } else if (position.x < gridColumns - 1) {
                Walker neighbor = Board.cellAt(position.x + 1, position.y);
                if (null != neighbor && from != neighbor) {
                    moved |= neighbor.propagateMove(this, moveTick);
                }
            }
        }

        // Counts every reached piece in column 0, whatever side it was entered from.
        if (0 == position.x) {
            ++leftEdgeHits;
        }

        return moved;
    } // end propagateMove

    /**
     * Leaving the landed state frees the cell and restarts the fall from zero progress, with a new
     * speed for the current row. State 2 also loads the death frame and its timer.
     */
    public final void setState(int s) {
        if (1 != s && 1 == state) {
            this.maxProgress = defaultMaxProgress;
            this.progress = 0;

            int val = baseSpeed / 4 + GameUtil.randomInRange((baseSpeed * 4 - baseSpeed / 4), GameUtil.toWorld(position.y + 1) / 3);
            this.speed = val + GameUtil.toWorld(GameCanvas.random.nextInt() % 10 + 5) / 20;

            Board.clearCell(position.x, position.y, this);
        }

        if (s == 2) {
            spriteTimerMax = deathTimer;
            spriteTimer = deathTimer;
            spriteFrame = deathFrame;
        } // end if

        state = s;
    } // end setState
}
