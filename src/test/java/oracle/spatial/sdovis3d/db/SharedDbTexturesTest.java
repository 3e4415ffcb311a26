/*
 * Sets up a theme whose style takes its texture from a BLOB column reached through a foreign key.
 * The test then queues texture requests for several appearances and drains the queue by hand with
 * runRequests. Requests run before streamTexturesFromDB leave the appearances without a texture.
 * After it, each appearance gets the image of its row, and appearances asking for the same row get
 * the same Texture object.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.SdoId;

import org.junit.Test;

/**
 * Textures of a theme read from its texture table (BLOBs) and put on the appearances asking for them.
 */
public class SharedDbTexturesTest {
  private static final String NS = "http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd";

  /**
   * Grants the capabilities Java 3D checks before a texture is set on, or read from, a live or
   * compiled appearance.
   */
  private static Appearance appearance() {
    Appearance appearance = new Appearance();
    appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
    appearance.setCapability(Appearance.ALLOW_TEXTURE_READ);
    return appearance;
  }

  /**
   * Takes requests from the front of the shared list and executes them until the list is empty;
   * the size is checked on each pass, so requests queued while executing also run.
   */
  private static void runRequests() {
    while (SharedDbTextures.m_cacheTextureRequests.size() > 0)
      SharedDbTextures.m_cacheTextureRequests.remove(0).execute();
  }

  @Test
  public void blobTexturesReachTheirAppearances() throws Exception {
    DriverManager.registerDriver(new OracleDriver());
    OracleConnection conn = (OracleConnection)
      DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:DBCLASSES_TEX", "TEXTEST", "textest");
    Statement s = conn.createStatement();
    s.execute("delete from user_sdo_3dthemes");
    s.execute("delete from user_sdo_scenes");
    s.execute("delete from user_sdo_viewframes");
    // walls is dropped before wall_textures since its constraint references that table.
    s.execute("drop table if exists walls");
    s.execute("drop table if exists wall_textures");
    s.execute("create table wall_textures (texture_id number primary key, image blob)");
    s.execute("create table walls (wall_id number primary key, texture_id number, geometry varchar2(10), " +
              "constraint walls_texture_fk foreign key (texture_id) references wall_textures (texture_id))");
    s.close();
    PreparedStatement tex = conn.prepareStatement("insert into wall_textures values (?, ?)");
    for (int id = 1; id <= 2; id++) {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // Row 1 holds an 8×4 image and row 2 a 16×4 one, so a texture's width shows which row
      // reached an appearance.
      ImageIO.write(new BufferedImage(8 * id, 4, BufferedImage.TYPE_INT_RGB), "png", png);
      tex.setInt(1, id);
      tex.setBytes(2, png.toByteArray());
      tex.execute();
    }
    tex.close();
    PreparedStatement theme = conn.prepareStatement(
      "insert into user_sdo_3dthemes (name, theme_type, description, base_table, theme_column, definition) values (?, ?, ?, ?, ?, ?)");
    theme.setString(1, "Walls");
    theme.setString(2, "SDO_GEOMETRY");
    theme.setString(3, "Textured walls");
    theme.setString(4, "WALLS");
    theme.setString(5, "GEOMETRY");
    // The textureBLOB element names the constraint WALLS_TEXTURE_FK and the column IMAGE in the
    // table that constraint references.
    theme.setString(6, "<theme3d xmlns=\"" + NS + "\"><defaultStyle><texture><textureBLOB>" +
                       "<foreignKey>WALLS_TEXTURE_FK</foreignKey><valueColumn>IMAGE</valueColumn>" +
                       "</textureBLOB></texture></defaultStyle></theme3d>");
    theme.execute();
    theme.close();
    Vis3DSchema.setSchema(conn, null);
    DbTheme walls = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Walls");

    Appearance first = appearance();
    Appearance second = appearance();
    Appearance other = appearance();
    // Two appearances ask for key 1 and one asks for key 2; SdoId takes the key values as strings.
    SharedDbTextures.requestLoadingOfSharedTexture(walls, new SdoId(new String[] {"1"}), first);
    SharedDbTextures.requestLoadingOfSharedTexture(walls, new SdoId(new String[] {"1"}), second);
    SharedDbTextures.requestLoadingOfSharedTexture(walls, new SdoId(new String[] {"2"}), other);
    runRequests();
    assertNull(first.getTexture()); // not before the textures are streamed from the database

    SharedDbTextures.streamTexturesFromDB();
    runRequests();
    assertEquals(8, first.getTexture().getWidth());
    // Both requests for key 1 must end on one shared Texture object, not two equal ones.
    assertSame(first.getTexture(), second.getTexture());
    assertEquals(16, other.getTexture().getWidth());

    // a texture read once is shared without another query
    Appearance later = appearance();
    SharedDbTextures.requestLoadingOfSharedTexture(walls, new SdoId(new String[] {"2"}), later);
    runRequests();
    assertSame(other.getTexture(), later.getTexture());
  }
}
