package oracle.spatial.sdovis3d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * Default parameterization of the Vis3D API
 */
public class Vis3DConfig
{
    public static final BufferedImage[] LOGOS;
    public static final BufferedImage DEFAULT_TEXTURE;
    public static final BufferedImage
        PLUSMINUS_ICON, FOURDIRECTIONS_ICON;

    static
    {
        {
            BufferedImage[] bufferedImages = null;
            BufferedImage
                defaultTexture = null,
                plusMinusIcon = null, fourDirectionsIcon = null;
            try
            {
                // Parse XML configuration file
                final DOMParser parser = new DOMParser();
                parser.parse(Vis3DConfig.class.getResource("Vis3DConfig.xml"));
                // Extract some information from the parsed configuration file
                // * Parse the XML document
                final XMLDocument xmlDoc = parser.getDocument();
                System.out.println("Read XML file");
                // * Get set of logos
                final NodeList logos = ((XMLElement) xmlDoc.getDocumentElement()).
                    selectNodes("/vis3d:vis3DConfig/vis3d:logos/vis3d:logo/text()", Vis3dXPaths.Vis3dResolver.RESOLVER);                
                // Load logos
                bufferedImages = new BufferedImage[logos.getLength()];
                for (int i = 0; i < logos.getLength(); i++)
                    bufferedImages[i] = loadLogo(logos.item(i).getNodeValue());
                // * Get default texture
                defaultTexture = loadLogo(((XMLElement) xmlDoc.getDocumentElement()).
                    selectSingleNode("/vis3d:vis3DConfig/vis3d:defaultTexture/text()", Vis3dXPaths.Vis3dResolver.RESOLVER).
                    getNodeValue());
                // * Get plus/minus icon
                plusMinusIcon = loadLogo(((XMLElement) xmlDoc.getDocumentElement()).
                    selectSingleNode("/vis3d:vis3DConfig/vis3d:icons/vis3d:plusMinusIcon/text()", Vis3dXPaths.Vis3dResolver.RESOLVER).
                    getNodeValue());
                // * Get four directions icon
                fourDirectionsIcon = loadLogo(((XMLElement) xmlDoc.getDocumentElement()).
                    selectSingleNode("/vis3d:vis3DConfig/vis3d:icons/vis3d:fourDirectionsIcon/text()", Vis3dXPaths.Vis3dResolver.RESOLVER).
                    getNodeValue());

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            LOGOS = bufferedImages;
            DEFAULT_TEXTURE = defaultTexture;
            PLUSMINUS_ICON = plusMinusIcon;
            FOURDIRECTIONS_ICON = fourDirectionsIcon;
        }
    }

    /**
     * Loads a logo from the file identified by the specified file name
     * @param logoFileName Filename of the logo
     * @return The logo loaded as a <code>BufferedImage</code>
     * @throws IOException 
     */
    private static BufferedImage loadLogo(String logoFileName)
        throws IOException
    {
        return ImageIO.read(new File(logoFileName));
    }
}
