/*
 * Keeps a global raster of byte pixel kinds, 180 by 360 cells scaled by 2^levelMax per side. Row 0
 * is the southern edge. The raster is filled from a tile quadtree by create or read back from a
 * stream. Coordinates map to pixels by shifting latitude and longitude positive, scaling by
 * 2^levelMax and wrapping with a modulo. isCollisionFree walks the pixels a straight segment
 * crosses and rejects it on kind 0 or a denied bit. improveGreatCircle uses that check to replace
 * runs of route points with great-circle points, and paintTraceLine draws into the raster by the
 * same walk.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarByteArray2D;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class QuadPix implements Var<QuadPix> {

    private VarByteArray2D pixels;
    private int levelMax;

    public QuadPix() {
        pixels = new VarByteArray2D();
        levelMax = 0;
    }

    public final int getPixel(int y, int x) {
        return pixels.get(y, x);
    }

    /**
     * Sizes the raster for levelMaxNew and paints each tile at that level, or each leaf above it,
     * as a square block of its kind.
     */
    public QuadPix create(QuadTiles quadTiles, final int levelMaxNew) {

        final int nPixRoot = 1 << levelMaxNew;
        levelMax = levelMaxNew;

        pixels = new VarByteArray2D(180 * nPixRoot, 360 * nPixRoot);

        quadTiles.visit(new QuadTiles.TileVisitor() {
            @Override
            public boolean visit(QuadTiles.Tile tile) {

                final byte tileLevel = tile.getLevel();

                if (tileLevel == levelMax || tile.isLeaf()) {

                    int missingSubLevels = levelMax - tile.getLevel();

                    byte kind = tile.getKind();

                    // Offsets are summed from the tile up to its root; at each level the tile's
                    // quad adds its own side length, quads 2 and 3 to the row and quads 1 and 3 to
                    // the column. For example, with levelMax 2, a level-1 tile in quad 3 of root
                    // (y 10, x 20) gets 2 and 2 from its quad and 40 and 80 from the root, so its
                    // 2 by 2 block starts at row 42, column 82.
                    int yOffs = 0;
                    int xOffs = 0;
                    int nPixels = 1 << (levelMax - tile.getLevel());
                    while (tile.getLevel() > 0) {
                        byte quad = tile.getQuad();
                        if ((0b1100 & (1 << quad)) != 0) yOffs += nPixels;
                        if ((0b1010 & (1 << quad)) != 0) xOffs += nPixels;
                        tile = tile.getParent();
                        nPixels = 1 << (levelMax - tile.getLevel());
                    }

                    QuadTiles.RootTile rootTile = (QuadTiles.RootTile) tile;
                    yOffs += rootTile.getY() * nPixels;
                    xOffs += rootTile.getX() * nPixels;

                    int repeatMissingYX = (1 << missingSubLevels);
                    if (1 == repeatMissingYX) {
                        pixels.set(yOffs, xOffs, kind);
                    } else {
                        for (int y = 0; y < repeatMissingYX; y++) {
                            for (int x = 0; x < repeatMissingYX; x++) {
                                pixels.set(y + yOffs, x + xOffs, kind);
                            }
                        }
                    }
                }

                // True only for tiles above levelMax.
                return tileLevel < levelMax;
            }
        });

        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // levelMax is written before the pixels, matching the order readFromStream reads them.
        outStream.writeInt(levelMax);
        pixels.writeToStream(outStream);
    }

    @Override
    public QuadPix readFromStream(InStream inStream) {
        levelMax = inStream.readInt();
        pixels = new VarByteArray2D().readFromStream(inStream);
        return this;
    }

    public final byte getPixel(double lat, double lon) {
        // Adding 270 and 540 makes latitudes from -270 and longitudes from -540 positive, so the
        // int cast floors and the modulo wraps. For example, at levelMax 0, lat -90 maps to row 0
        // and lon 0 to column 180.
        lat += 270;
        lon += 540;

        int scale = (1 << levelMax);
        lat *= scale;
        lon *= scale;

        int modLat = 180 * scale;
        int modLon = 360 * scale;
        int y = (int) lat % modLat;
        int x = (int) lon % modLon;

        return pixels.get(y, x);
    }

    public final void writeToImageFile(File file, String type) throws Exception {

        int w = pixels.getSizeX();
        int h = pixels.getSizeY();


        int[] rgbs = new int[]{
                Color.DARK_GRAY.getRGB(),
                Color.ORANGE.getRGB(),
                Color.BLUE.getRGB(),
                Color.CYAN.getRGB(),
                Color.GREEN.getRGB(),
                Color.YELLOW.getRGB(),
                Color.RED.getRGB()
        };

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Rows are read bottom-up so the northern edge lands at the top of the image;
                // kinds above 6 share the last colour.
                byte pixel = pixels.get(h - y - 1, x);
                if (pixel > 6) pixel = 6;
                img.setRGB(x, y, rgbs[pixel]);
            }
        }

        ImageIO.write(img, type, file);
    }

    /**
     * Slides a window of hops+2 points along the route. When every segment between consecutive
     * great-circle points from the window's first to its last point is collision free, the hops
     * inner points are overwritten in the array from getCoords. Later windows start from those
     * written points. For example, hops 2 computes points at fractions 1/3, 2/3 and 1 and writes
     * slots i+1 and i+2. Returns true if any window was replaced.
     */
    public final boolean improveGreatCircle(LatLons coords, int hops, int denyBitMask) {
        int nGcPoints = hops + 2;
        long[] points = coords.getCoords();
        long[] gcPoints = new long[nGcPoints];
        double fractionSize = 1d / (hops + 1);
        boolean improved = false;
        // A route with fewer than hops+2 points runs no window and returns false.
        for (int i = 0; i < points.length - hops - 1; i++) {
            gcPoints[0] = points[i];
            gcPoints[hops + 1] = points[i + hops + 1];
            boolean isCf = false;
            double fraction = 0;
            double gcLat1 = LatLon.latOf(gcPoints[0]);
            double gcLon1 = LatLon.lonOf(gcPoints[0]);
            double gcLat2 = LatLon.latOf(gcPoints[nGcPoints - 1]);
            double gcLon2 = LatLon.lonOf(gcPoints[nGcPoints - 1]);
            for (int j = 1; j < nGcPoints; j++) {
                fraction += fractionSize;
                gcPoints[j] = GeoUtils.computeGreatCircleLineFraction(
                        gcLat1, gcLon1, gcLat2, gcLon2, fraction).getCoord();

                double lat1 = LatLon.latOf(gcPoints[j - 1]);
                double lon1 = LatLon.lonOf(gcPoints[j - 1]);
                double lat2 = LatLon.latOf(gcPoints[j]);
                double lon2 = LatLon.lonOf(gcPoints[j]);
                isCf = isCollisionFree(denyBitMask, lat1, lon1, lat2, lon2);
                if (!isCf) break;
            }
            if (isCf) {
                System.arraycopy(gcPoints, 1, points, i + 1, hops);
                improved = true;
            }
        }
        return improved;
    }

    public final boolean isCollisionFree(int denyBitMask, double lat1, double lon1, double lat2, double lon2) {
        // shift coordinates into the positive range and scale them to pixel units

        int scale = (1 << levelMax);
        // The two additions per axis total 270 and 540, the same shift as getPixel, so both map a
        // coordinate to the same pixel.
        lat1 += 90;
        lat2 += 90;
        lon1 += 180;
        lon2 += 180;
        lat1 += 180;
        lat2 += 180;
        lon1 += 360;
        lon2 += 360;

        int modLat = 180 * scale;
        int modLon = 360 * scale;

        lat1 *= scale;
        lon1 *= scale;
        lat2 *= scale;
        lon2 *= scale;

        // walk all pixels touched by the line (grid traversal)
        double dxAbs = StrictMath.abs(lon2 - lon1);
        double dyAbs = StrictMath.abs(lat2 - lat1);
        double error;
        int incX;
        int incY;
        int y;
        int x = (int) lon1;
        y = (int) lat1;
        int steps = 1;

        // steps starts at 1 for the first pixel and adds each column and row boundary crossed. The
        // sign of error, built from the distances to the next boundaries scaled by the other
        // axis's extent, picks which is crossed next. A vertical segment gets +infinity and only
        // steps rows, a horizontal one -infinity and only steps columns; a zero-length segment
        // checks just its one pixel.
        if (dxAbs == 0) {
            incX = 0;
            error = Double.POSITIVE_INFINITY;
        } else if (lon2 > lon1) {
            incX = 1; // draw to right
            steps += (int) lon2 - x;
            error = ((int) lon1 + 1.0 - lon1) * dyAbs;
        } else {
            incX = -1; // draw to left
            steps += x - (int) lon2;
            error = (lon1 - (int) lon1) * dyAbs;
        }

        if (dyAbs == 0) {
            incY = 0;
            error -= Double.POSITIVE_INFINITY;
        } else if (lat2 > lat1) {
            incY = 1;
            steps += (int) lat2 - y;
            error -= ((int) lat1 + 1.0 - lat1) * dxAbs;
        } else {
            incY = -1;
            steps += y - (int) lat2;
            error -= (lat1 - (int) lat1) * dxAbs;
        }

        // For example, at levelMax 0, from (0.5, 0.5) to (0.5, 2.5) the walk visits row 90,
        // columns 180 to 182, in 3 steps.
        while (steps > 0) {
            int color = pixels.get(y % modLat, x % modLon);
            // Kind 0 always blocks; other kinds block when they share a bit with denyBitMask.
            if (color == 0 || ((denyBitMask & color) != 0)) return false;
            else {
                if (error > 0) {
                    y += incY;
                    error -= dxAbs;
                } else {
                    x += incX;
                    error += dyAbs;
                }
                steps--;
            }
        }
        return true;
    }


    /**
     * Uses the same pixel walk as isCollisionFree, but writes color into every pixel on the way,
     * ORed with the existing kind when overlayColor is set, and never stops early.
     */
    public final void paintTraceLine(int color, boolean overlayColor, double lat1, double lon1, double lat2, double lon2) {
        // shift coordinates into the positive range and scale them to pixel units

        int scale = (1 << levelMax);
        lat1 += 90;
        lat2 += 90;
        lon1 += 180;
        lon2 += 180;
        lat1 += 180;
        lat2 += 180;
        lon1 += 360;
        lon2 += 360;

        int modLat = 180 * scale;
        int modLon = 360 * scale;

        lat1 *= scale;
        lon1 *= scale;
        lat2 *= scale;
        lon2 *= scale;

        // walk all pixels touched by the line (grid traversal)
        double dxAbs = StrictMath.abs(lon2 - lon1);
        double dyAbs = StrictMath.abs(lat2 - lat1);
        double error;
        int incX;
        int incY;
        int y;
        int x = (int) lon1;
        y = (int) lat1;
        int steps = 1;

        if (dxAbs == 0) {
            incX = 0;
            error = Double.POSITIVE_INFINITY;
        } else if (lon2 > lon1) {
            incX = 1; // draw to right
            steps += (int) lon2 - x;
            error = ((int) lon1 + 1.0 - lon1) * dyAbs;
        } else {
            incX = -1; // draw to left
            steps += x - (int) lon2;
            error = (lon1 - (int) lon1) * dyAbs;
        }

        if (dyAbs == 0) {
            incY = 0;
            error -= Double.POSITIVE_INFINITY;
        } else if (lat2 > lat1) {
            incY = 1;
            steps += (int) lat2 - y;
            error -= ((int) lat1 + 1.0 - lat1) * dxAbs;
        } else {
            incY = -1;
            steps += y - (int) lat2;
            error -= (lat1 - (int) lat1) * dxAbs;
        }

        while (steps > 0) {
            int pixY = y % modLat;
            int pixX = x % modLon;
            int pixelColor = color;
            if (overlayColor) pixelColor |= pixels.get(pixY, pixX);
            // The cast keeps the low 8 bits of the combined value.
            pixels.set(pixY, pixX, (byte) pixelColor);
            if (error > 0) {
                y += incY;
                error -= dxAbs;
            } else {
                x += incX;
                error += dyAbs;
            }
            steps--;
        }
    }
}
