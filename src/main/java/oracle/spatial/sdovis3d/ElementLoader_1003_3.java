/*
 * Turns one rectangle element, given by two opposite corner points in the ordinate array, into a
 * grid of four-vertex quads appended to the shared TempGeomRepresentation. loadCoordinates finds
 * the corners through six protected getters, so a subclass can read another ordinate layout and
 * still reuse the grid logic. The x and y extents are split into equal cells no wider than the
 * SRID's horizontal densification cell width. getSubsequentElementLoader picks the loader for the
 * element that follows.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_1003_3 extends ElementLoaderBaseImpl implements ElementLoader {

    /**
     * Shared instance that the transition methods return; the constructor is protected, so callers
     * use this field while subclasses can still extend the class.
     */
    public static final ElementLoader_1003_3 LOADER = new ElementLoader_1003_3();

    protected ElementLoader_1003_3() { super(); }

    /**
     * The six getters read the corners as six consecutive ordinates x1, y1, z1, x2, y2, z2 from
     * ordStartPos on; a subclass overrides them to read another layout.
     */
    protected double getX1(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 0];
    }
    
    protected double getY1(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 1];
    }

    protected double getZ1(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 2];
    }

    protected double getX2(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 3];
    }

    protected double getY2(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 4];
    }

    protected double getZ2(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 5];
    }

    public void loadCoordinates(
        final JGeometry geom,
        final DbSrid srid,
        final float[] textureCoords,
        final int elemIndex,
        final TempGeomRepresentation tempGeomRepresentation)
    {
        // The element-info entry at elemIndex is a 1-based ordinate offset, so 1 is subtracted to
        // index the Java array.
        final int ordStartPos = geom.getElemInfo()[elemIndex]-1;
        
        final double x1 = getX1(geom, ordStartPos);
        final double y1 = getY1(geom, ordStartPos);
        final double z1 = getZ1(geom, ordStartPos);
        final double x2 = getX2(geom, ordStartPos);
        final double y2 = getY2(geom, ordStartPos);
        final double z2 = getZ2(geom, ordStartPos);

        // Min and max make the grid the same whichever corner comes first; the given corner order
        // is still used below to choose the vertex order.
        final double x1X2min = Math.min(x1, x2);
        final double y1Y2min = Math.min(y1, y2);
        final double z1Z2min = Math.min(z1, z2);
        final double x1X2max = Math.max(x1, x2);
        final double y1Y2max = Math.max(y1, y2);
        final double z1Z2max = Math.max(z1, z2);
        // Each axis gets at least one cell, and the real cell size is the extent divided by the
        // count, so cells are equal and never wider than the SRID width: an x extent of 10 with
        // width 4 gives ceil(2.5) = 3 cells of about 3.333, and a zero extent gives max(0, 1) = 1
        // cell of size 0.
        final double numCellsX = Math.max(Math.ceil((x1X2max - x1X2min) / srid.getHorizDensificationCellWidth()), 1d);
        final double numCellsY = Math.max(Math.ceil((y1Y2max - y1Y2min) / srid.getHorizDensificationCellWidth()), 1d);
        final double cellWidth = (x1X2max - x1X2min) / numCellsX;
        final double cellHeight = (y1Y2max - y1Y2min) / numCellsY;

        final double z1Real = z1Z2min;
        final double z2Real = z1Z2max;
        
        // The bound adds a tenth of a cell because repeated addition can leave cellX2 a hair above
        // x1X2max on the last cell; with cells of 3.333 up to 10, the third step may land just
        // over 10 and would otherwise be dropped. The y loop uses the same tolerance.
        for (double cellX1 = x1X2min, cellX2 = x1X2min+cellWidth; cellX2 <= x1X2max+cellWidth/10d; cellX1+=cellWidth, cellX2 += cellWidth) {
            for (double cellY1 = y1Y2min, cellY2 = y1Y2min+cellHeight; cellY2 <= y1Y2max+cellHeight/10d; cellY1 += cellHeight, cellY2 += cellHeight) {
                
                // Vertex order depends on whether x and y run up or down from the first corner to
                // the second. The else below pairs with the inner if(y1 < y2), and when x1 equals
                // x2 the choice falls through to the y1 < y2 test further down.
                if(x1 < x2)
                    if(y1 < y2) {
                        tempGeomRepresentation.addCoordinates(cellX1, cellY1, z1Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY1, z1Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY2, z2Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX1, cellY2, z1Real, srid);
                    }
                    else {
                        tempGeomRepresentation.addCoordinates(cellX1, cellY1, z1Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX1, cellY1, z2Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY2, z2Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY1, z1Real, srid);
                    }
                else if(x1 > x2) {
                    if(y1 > y2)  {
                        tempGeomRepresentation.addCoordinates(cellX1, cellY1, z1Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX1, cellY2, z1Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY2, z2Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY1, z1Real, srid);
                    }
                    else {
                        //else x1 > x2 and y1 <= y2
                        tempGeomRepresentation.addCoordinates(cellX1, cellY1, z1Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY1, z1Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX2, cellY2, z2Real, srid);
                        tempGeomRepresentation.addCoordinates(cellX1, cellY1, z2Real, srid);
                    }
                }
                else if(y1 < y2) {
                    tempGeomRepresentation.addCoordinates(cellX1, cellY1, z1Real, srid);
                    tempGeomRepresentation.addCoordinates(cellX1, cellY2, z1Real, srid);
                    tempGeomRepresentation.addCoordinates(cellX2, cellY2, z2Real, srid);
                    tempGeomRepresentation.addCoordinates(cellX1, cellY1, z2Real, srid);
                }
                else {
                    tempGeomRepresentation.addCoordinates(cellX1, cellY1, z1Real, srid);
                    tempGeomRepresentation.addCoordinates(cellX1, cellY1, z2Real, srid);
                    tempGeomRepresentation.addCoordinates(cellX2, cellY2, z2Real, srid);
                    tempGeomRepresentation.addCoordinates(cellX1, cellY2, z1Real, srid);
                }

                // These counts and texture pairs follow each cell's coordinates, keeping the lists
                // in step: after k cells there are 4k coordinates, k strip counts, k contour
                // counts and 4k texture pairs.
                tempGeomRepresentation.addStripCount(4);
                tempGeomRepresentation.addContourCount(1);
                tempGeomRepresentation.addTextureCoords(0, 0);
                tempGeomRepresentation.addTextureCoords(0, 1);
                tempGeomRepresentation.addTextureCoords(1, 1);
                tempGeomRepresentation.addTextureCoords(1, 0);

                // a flat extent along y has a zero step; one cell covers it
                if (cellHeight == 0d)
                    break;
            }
            // a flat extent along x has a zero step; one cell covers it
            if (cellWidth == 0d)
                break;
        }

    }

    /**
     * Only type 1003 with interpretation 1 or 3 may follow. Any other type throws a
     * RuntimeException naming the pair, and any other interpretation throws one with no message.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 1003:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_1003_1.LOADER;
                    case 3:
                        return ElementLoader_1003_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            default:
                throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following 3003-1003-3.");
            }

    }

}
