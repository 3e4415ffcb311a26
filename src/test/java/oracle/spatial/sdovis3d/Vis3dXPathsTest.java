package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.junit.Test;
import org.w3c.dom.NodeList;

/** The project's XPaths and resolver select from a theme document in the vis3d namespace. */
public class Vis3dXPathsTest {
  private static final String THEME =
    "<theme3d xmlns=\"http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd\" srid=\"8307\">"
    + "<lod><generalization activationDistance=\"500\"><targetTheme>TIN<![CDATA[_2]]></targetTheme></generalization></lod>"
    + "<hidden_info><field name=\"a\" column=\"A\"/><field name=\"b\" column=\"B\"/></hidden_info>"
    + "<defaultStyle/></theme3d>";

  @Test
  public void selectsFromThemeDefinition() throws Exception {
    NSResolver r = Vis3dXPaths.Vis3dResolver.RESOLVER;
    DOMParser parser = new DOMParser();
    parser.parse(new ByteArrayInputStream(THEME.getBytes("US-ASCII")));
    XMLElement root = (XMLElement) parser.getDocument().getDocumentElement();

    assertEquals("500", ((XMLNode) root.selectSingleNode(Vis3dXPaths.XPATH_THEME_3, r)).getNodeValue());
    assertEquals("TIN_2", ((XMLNode) root.selectSingleNode(Vis3dXPaths.XPATH_THEME_2, r)).getNodeValue());
    assertNull(root.selectSingleNode(Vis3dXPaths.XPATH_THEME_4, r));
    XMLElement theme = (XMLElement) root.selectSingleNode(Vis3dXPaths.XPATH_THEME_5, r);
    assertEquals("8307", theme.getAttributes().getNamedItem("srid").getNodeValue());
    assertEquals("defaultStyle", ((XMLElement) root.selectSingleNode(Vis3dXPaths.XPATH_THEME_1, r)).getLocalName());

    NodeList fields = root.selectNodes(Vis3dXPaths.XPATH_THEME_6, r);
    assertEquals(2, fields.getLength());
    assertEquals("B", ((XMLNode) fields.item(1)).selectSingleNode("@column").getNodeValue());
    assertEquals(0, root.selectNodes("/abc/def/text()", null).getLength());
  }
}
