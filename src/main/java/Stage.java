import javax.microedition.lcdui.Graphics;

public final class Stage {
	/** The game screen, whose keys and route geometry the lead uses. */
	static GameScreen game;
	/** The screen point found by locate. */
	static int pointX;
	static int pointY;

	public Stage(GameScreen screen) {
		game = screen;
	}

	static void resetRoute(int route) {
		// routeTiles holds four values per tile: tile id, x, y and one more. Path tiles are chained
		// in order: the first tile's far end, then each tile's middle and the joint it shares with
		// the next, then the last tile's middle and far end. Ports and gates are set aside.
		int[] tiles = GameScreen.routeTiles[route];
		int[] points = GameScreen.routePoints[route];
		int count = 0;
		int previous = -1;
		for (int t = 0; t < GameScreen.routeTileCount[route]; t += 4) {
			if (tiles[t] == 36 || tiles[t] == 37) {
				GameScreen.pathPoints[GameScreen.pathPointCount] = tiles[t];
				GameScreen.pathPoints[GameScreen.pathPointCount + 1] = tiles[t + 1];
				GameScreen.pathPoints[GameScreen.pathPointCount + 2] = tiles[t + 2];
				GameScreen.pathPoints[GameScreen.pathPointCount + 3] = route;
				GameScreen.pathPointCount += 4;
			} else if (tiles[t] == 28 || tiles[t] == 35) {
				GameScreen.gateData[GameScreen.gateCount] = tiles[t];
				GameScreen.gateData[GameScreen.gateCount + 1] = route;
				GameScreen.gateData[GameScreen.gateCount + 2] = tiles[t + 1];
				GameScreen.gateData[GameScreen.gateCount + 3] = tiles[t + 2];
				GameScreen.gateData[GameScreen.gateCount + 4] = 0;
				GameScreen.gateCount += 5;
			} else {
				if (previous >= 0) {
					game.computeJoint(route, previous, t);
					if (count == 0) {
						points[0] = GameScreen.posX;
						points[1] = GameScreen.posY;
						count = 2;
					}
					points[count] = GameScreen.midStartX;
					points[count + 1] = GameScreen.midStartY;
					points[count + 2] = GameScreen.altX;
					points[count + 3] = GameScreen.altY;
					count += 4;
				}
				previous = t;
			}
		}
		points[count] = GameScreen.midEndX;
		points[count + 1] = GameScreen.midEndY;
		points[count + 2] = GameScreen.endX;
		points[count + 3] = GameScreen.endY;
		GameScreen.routePointCount[route] = count + 4;
	}

	static void initRoute(int route) {
		// Every slot gets a colour from 1 to 4 that makes no match with the cells before it. The
		// routeParam target cells (colour 0) follow the lead from slot 6, six apart, with the
		// power-up cell (5) and the wild cell (6) between the first ones.
		int[] colors = GameScreen.cellColor[route];
		int targets = GameScreen.routeParam[route];
		for (int c = 0; c < GameScreen.cellCount[route]; c++) {
			GameScreen.cellOffset[route][c] = 0;
			if (c >= 6 && (c - 6) % 6 == 0 && (c - 6) / 6 < targets) {
				colors[c] = 0;
			} else if (c == 9) {
				colors[c] = 5;
			} else if (c == 15) {
				colors[c] = 6;
			} else {
				colors[c] = GameScreen.random(4) + 1;
				while (matches(colors, c)) {
					colors[c] = colors[c] % 4 + 1;
				}
			}
		}
		GameScreen.cellsTotal += targets;
		GameScreen.cellsRemaining = GameScreen.cellsTotal;
	}

	private static boolean matches(int[] colors, int c) {
		// Three plain cells alike among four, with at most one special, would match at once.
		int same = 0;
		int specials = 0;
		for (int k = c < 3 ? 0 : c - 3; k <= c; k++) {
			if (colors[k] == 0 || colors[k] >= 5) {
				specials++;
			} else if (colors[k] == colors[c]) {
				same++;
			}
		}
		return same >= 3 && specials <= 1;
	}

	static void locate(int route, int pos) {
		// pos is 16.16 along the route: the segment between two routePoints pairs and the fraction.
		int[] points = GameScreen.routePoints[route];
		int seg = (pos >> 16) << 1;
		int frac = pos & 0xffff;
		pointX = points[seg] + ((points[seg + 2] - points[seg]) * frac >> 16);
		pointY = points[seg + 1] + ((points[seg + 3] - points[seg + 1]) * frac >> 16);
	}

	public final void drawPaths(Graphics g) {
		// The lead stands still while an overlay is up, so the key that closes it acts on nothing
		// else.
		if (GameScreen.overlayId == 0) {
			if (!crossPort()) {
				int[] points = GameScreen.routePoints[GameScreen.sideIndex];
				int seg = (GameScreen.leadPos >> 16) << 1;
				// A step back runs along the segment before when the lead stands on a joint.
				int back = seg;
				if ((GameScreen.leadPos & 0xffff) == 0) {
					back -= 2;
				}
				// The key of the segment after (or before) the lead's also moves it, so a corner
				// takes the new direction before the lead has reached its middle.
				if (aimed(points, seg, 1) || seg + 5 < GameScreen.routePointCount[GameScreen.sideIndex]
						&& aimed(points, seg + 2, 1)) {
					GameScreen.leadPos += GameScreen.LEAD_SPEED;
				} else if (back >= 0 && (aimed(points, back, -1) || back >= 2 && aimed(points, back - 2, -1))) {
					GameScreen.leadPos -= GameScreen.LEAD_SPEED;
				}
			}
			// The lead keeps to the part of its route that is on the screen.
			if (GameScreen.leadPos < GameScreen.routeStart[GameScreen.sideIndex]) {
				GameScreen.leadPos = GameScreen.routeStart[GameScreen.sideIndex];
			}
			if (GameScreen.leadPos > GameScreen.routeEnd[GameScreen.sideIndex] - 4096) {
				GameScreen.leadPos = GameScreen.routeEnd[GameScreen.sideIndex] - 4096;
			}
			game.clampToGates();
		}
		int route = GameScreen.sideIndex;
		locate(route, GameScreen.leadPos);
		GameScreen.aimX = pointX;
		GameScreen.aimY = pointY;
		int best = Integer.MAX_VALUE;
		for (int c = 0; c < GameScreen.cellCount[route]; c++) {
			if (Math.abs(GameScreen.cellPos[route][c] - GameScreen.leadPos) < best) {
				best = Math.abs(GameScreen.cellPos[route][c] - GameScreen.leadPos);
				GameScreen.leadIndex = c;
			}
		}
		// OK swaps the cell at the lead with the next one. The pair then slides into place.
		int next = GameScreen.leadIndex + 1;
		if (game.keyOk && GameScreen.actionLock == 0 && GameScreen.overlayId == 0 && GameScreen.collapseState[0] <= 0
				&& GameScreen.collapseState[1] <= 0 && next < GameScreen.cellCount[route]) {
			int color = GameScreen.cellColor[route][GameScreen.leadIndex];
			GameScreen.cellColor[route][GameScreen.leadIndex] = GameScreen.cellColor[route][next];
			GameScreen.cellColor[route][next] = color;
			GameScreen.cellOffset[route][GameScreen.leadIndex] = GameScreen.cellPos[route][next]
					- GameScreen.cellPos[route][GameScreen.leadIndex];
			GameScreen.cellOffset[route][next] = -GameScreen.cellOffset[route][GameScreen.leadIndex];
			GameScreen.dirtyStart[route] = GameScreen.leadIndex;
			GameScreen.dirtyEnd[route] = next;
			GameScreen.needsRefresh = true;
			GameScreen.chainReset = 1;
			GameScreen.actionLock = 1;
		}
	}

	private boolean aimed(int[] points, int seg, int way) {
		// Whether the key points along the segment from points[seg], forward (1) or back (-1).
		if (way > 0) {
			return game.isAimed(points[seg], points[seg + 1], points[seg + 2], points[seg + 3], 45);
		}
		return game.isAimed(points[seg + 2], points[seg + 3], points[seg], points[seg + 1], 45);
	}

	private boolean crossPort() {
		// portLinks holds, per port, the route and point index at its start and at its finish. At
		// either linked point the ports hint shows, and a key that points toward the other linked
		// point takes the lead across.
		for (int p = 0; p < GameScreen.pathPointCount; p += 4) {
			for (int end = 0; end < 4; end += 2) {
				int route = GameScreen.portLinks[p + end];
				int point = GameScreen.portLinks[p + end + 1];
				int other = p + 2 - end;
				if (route == GameScreen.sideIndex && Math.abs(GameScreen.leadPos - (point << 15)) < 32768) {
					GameScreen.showOverlay(7, GameScreen.aimX, GameScreen.aimY);
					int[] from = GameScreen.routePoints[route];
					int[] to = GameScreen.routePoints[GameScreen.portLinks[other]];
					int target = GameScreen.portLinks[other + 1];
					if (game.isAimed(from[point], from[point + 1], to[target], to[target + 1], 45)) {
						GameScreen.sideIndex = GameScreen.portLinks[other];
						GameScreen.leadPos = target << 15;
						return true;
					}
				}
			}
		}
		return false;
	}

	static void refresh() {
		// Each frame the swapped pair closes a quarter cellStep on its places.
		int moving = 0;
		for (int r = 0; r < GameScreen.routeCount; r++) {
			for (int c = GameScreen.dirtyStart[r] < 0 ? 0 : GameScreen.dirtyStart[r]; c <= GameScreen.dirtyEnd[r]; c++) {
				int offset = GameScreen.cellOffset[r][c];
				int step = GameScreen.cellStep >> 2;
				if (offset > step) {
					offset -= step;
				} else if (offset < -step) {
					offset += step;
				} else {
					offset = 0;
				}
				GameScreen.cellOffset[r][c] = offset;
				if (offset != 0) {
					moving = 1;
				}
			}
		}
		if (moving == 0) {
			GameScreen.needsRefresh = false;
		}
	}

	static void drawCells(Graphics g) {
		// cells.png holds one 14-px frame per colour, 0 to 6. A cell marked for removal blinks.
		int remaining = 0;
		for (int r = 0; r < GameScreen.routeCount; r++) {
			for (int c = 0; c < GameScreen.cellCount[r]; c++) {
				int color = GameScreen.cellColor[r][c];
				if (color == 0) {
					remaining++;
				}
				int pos = GameScreen.cellRawPos[r][c] + GameScreen.cellOffset[r][c];
				if (pos < 0 || pos >> 16 >= (GameScreen.routePointCount[r] >> 1) - 1 || (GameScreen.cellFlash[r][c] & 1) == 1) {
					continue;
				}
				locate(r, pos);
				g.setClip(pointX - 7, pointY - 7, 14, 14);
				g.drawImage(GameScreen.cellsImg, pointX - 7 - color * 14, pointY - 7, 0);
			}
		}
		g.setClip(0, 0, 176, 204);
		GameScreen.cellsRemaining = remaining;
	}
}
