package oracle.spatial.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The SDO_GEOMETRY round trip and the in-place Web Mercator transforms the viewer relies on. */
public class JGeometryTest {
  @Test
  public void storeThenLoadKeepsTheGeometry() throws Exception {
    int[] elemInfo = { 1, 1003, 1 };
    double[] ordinates = { 0, 0, 1, 10, 0, 2, 10, 10, 3, 0, 0, 1 };
    JGeometry g = JGeometry.load(JGeometry.store(new JGeometry(3007, 8307, elemInfo, ordinates), null));
    assertEquals(3, g.getDimensions());
    assertArrayEquals(elemInfo, g.getElemInfo());
    assertArrayEquals(ordinates, g.getOrdinatesArray(), 0);
    assertNull(g.getPoint());
    assertArrayEquals(new double[] { 0, 0, 1, 10, 10, 3 }, g.getMBR(), 0);

    JGeometry p = JGeometry.load(JGeometry.store(new JGeometry(7.5, 45.25, 4327), null));
    assertArrayEquals(new double[] { 7.5, 45.25 }, p.getPoint(), 0);
    assertArrayEquals(new double[] { 7.5, 45.25, 7.5, 45.25 }, p.getMBR(), 0);
  }

  @Test
  public void mercatorTransformsWorkInPlaceOnXY() {
    double[] ordinates = { 180, 85.0511287798066, 5, -180, 0, 7 };
    JGeometry g = new JGeometry(3007, 8307, new int[] { 1, 1003, 1 }, ordinates);
    g.tfm_8307_to_PopularMercator(true);
    assertArrayEquals(new double[] { 20037508.34, 20037508.34, 5, -20037508.34, 0, 7 }, g.getOrdinatesArray(), 0.01);
    g.tfm_PopularMercator_to_8307(true);
    assertArrayEquals(new double[] { 180, 85.0511287798066, 5, -180, 0, 7 }, ordinates, 1e-9);

    JGeometry p = new JGeometry(20037508.34 / 2, 0, 54004);
    p.tfm_PopularMercator_to_8307(true);
    assertArrayEquals(new double[] { 90, 0 }, p.getPoint(), 1e-6);
  }
}
