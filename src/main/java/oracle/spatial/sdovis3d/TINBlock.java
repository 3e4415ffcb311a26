package oracle.spatial.sdovis3d;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.media.j3d.Texture2D;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleBlob;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

/**
 * A TINBlock provides an in-memory representation of a block of a triangulated
 * irregular network read from a binary BLOB format. A triangulated irregular
 * network is represented by an array of (x, y, z) coordinate tuples, which
 * define the vertices of the triangles in the surface. For every tuple, an
 * array of texture coordinates is defined if textures are rendered as well.
 */
public class TINBlock {
	/**
	 * Holds raw point coordinates.
	 */
	protected double[] m_tinordinates;

	/**
	 * Holds all rows of the BLOB objects from point cloud table.
	 */
	protected OracleBlob[] m_pcBlob;
	/**
	 * Holds all rows of the BLOB objects from TIN block table.
	 */
	protected OracleBlob[] m_TINBlob;
	/**
	 * Holds the texture coordinates.
	 */
	protected float[] m_texturecoordinates;
	/**
	 * Holds the texture tile data when texture block spans several TEXTURE_TILE
	 * blocks.
	 */
	protected TileMapBoundsinBlocks[] m_mapTile;
	/**
	 * Holds the texture loader data when textures are rendered.
	 */
	protected TextureLoaderForDEMsAndTINs m_textureLoader;
	/**
	 * Holds the texture data when texture block fits into one TEXTURE_TILE
	 * block.
	 */
	protected Texture2D m_texture2D;
	/**
	 * Holds the texture data when texture block spans several TEXTURE_TILE
	 * blocks.
	 */
	protected Texture2D[] m_textureinTile;
	/**
	 * Holds the (x, y, z) point coordinates of a TINBlock.
	 */
	protected double[] m_coords;

	/**
	 * Pyramid level of the block; getlod subtracts it from the maximum pyramid level, so a deeper
	 * level lowers the value getlod computes.
	 */
	protected int m_level;

	/**
	 * Object and block ids as passed to the single-BLOB constructor, returned unchanged by
	 * getObjId and getBlkId.
	 */
	private int m_objId;
	private int m_blkId;
	/**
	 * Number of doubles in each point record; the readers skip the ones after the third.
	 */
	private int m_dims;
	/**
	 * Highest pyramid level, added in getlod.
	 */
	private int m_maxpyramidLevel;
	/**
	 * Theme whose style decides whether a texture URL is used and whose XML definition supplies
	 * the activation distance for getlod; it has to be set before getshowTexturesURL or getlod is
	 * called.
	 */
	protected DbTheme m_TINTheme;
	/**
	 * Bounding box laid out as xmin, ymin, zmin, xmax, ymax, zmax.
	 */
	private double[] m_mbr;

	/**
	 * True when the texture loader reported that the whole block fits one texture tile; then
	 * m_texture2D holds the texture, otherwise m_mapTile and m_textureinTile do.
	 */
	private boolean m_isinTile;
	/**
	 * Set by settrlvl: true only for the string "2".
	 */
	protected boolean m_booltrlvl;

	/**
	 * Table name as passed to the single-BLOB constructor; this class only stores it.
	 */
	protected String m_TINBlockTable;

	/**
	 * Count of texture tiles reported by the loader; it sizes m_mapTile and m_textureinTile when
	 * the block spans several tiles.
	 */
	protected int m_numberOfTilesPerBlock;

	/**
	 * Handed to the texture loader created in the single-BLOB constructor, which receives this
	 * same table reference.
	 */
	protected Hashtable m_textureMap = new Hashtable();

	/**
	 * Flag written and read only through settinBlocksinCurrentTile and istinBlocksinCurrentTile.
	 */
	protected boolean m_tinBlocksinCurrentTile = false;

	/**
	 * Holds the Popular Mercator coordinates.
	 */
	protected double[] m_coordsMercator;

	/**
	 * Tile indices given to the tile constructor or set through setTileX and setTileY; this class
	 * only stores and returns them.
	 */
	protected long m_currentTileX;
	protected long m_currentTileY;

	/**
	 * Value set by the tile constructor or setlevel and returned by getlevel; it is separate from
	 * the value getlod computes.
	 */
	protected int m_lod;

	/**
	 * Edges keyed and valued by the same Edges object; after the tile constructor it holds only
	 * edges walked by a single triangle whose segment meets the tile rectangle.
	 */
	protected Hashtable m_exteriorEdges = new Hashtable();
	
	protected Hashtable m_aux = new Hashtable();

	/**
	 * Tile bounds as passed to the tile constructor, which converts the lower-left and upper-right
	 * corners from Popular Mercator into the 4326-named fields below.
	 */
	protected double m_Xmintile;
	protected double m_Ymintile;
	protected double m_Xmaxtile;
	protected double m_Ymaxtile;

	/**
	 * Converted tile corners, filled by the tile constructor from the JGeometry transform of the
	 * tile bounds above.
	 */
	protected double m_Xmin4326;
	protected double m_Ymin4326;
	protected double m_Xmax4326;
	protected double m_Ymax4326;

	/**
	 * Map kept for callers through setTilesCalled and getTilesCalled; this class only stores it.
	 */
	protected LinkedHashMap m_lowTileCalled = new LinkedHashMap();

	/**
	 * Y value of a surviving horizon edge, or 1 when the tile constructor found none.
	 */
	protected double m_coordshorizon;
	/**
	 * Stored and returned through setFourChilds and getFourChilds.
	 */
	protected boolean m_fourchilds;
	/**
	 * Counts of surviving exterior edges whose end y lies above (right), below (left) or level
	 * with (horizon) their start y.
	 */
	protected int m_countr, m_countl, m_counth;
	/**
	 * Map stored for callers through settilesBorder and gettilesBorder.
	 */
	protected Hashtable m_tilesBorder = new Hashtable();

	/**
	 * Parses a TIN or a DEM from a binary representation. The points are
	 * provided in both BLOBs and kept in the order they appear in the two BLOBs.
	 *
	 * @param TINBlobs
	 *            RAW arrays of BLOBs, each containing (point) IDs.
	 * @param SDOBlobs
	 *            RAW arrays of BLOBs, each containing points as coordinates.
	 * @param dims
	 *            point dimensionality, i.e., two-dimensional or three-dimensional
	 */
	public TINBlock(OracleBlob[] TINBlobs, OracleBlob[] SDOBlobs, int dims, int m_lod, long m_currentTileX,
			long m_currentTileY, double m_Xmintile, double m_Ymintile, double m_Xmaxtile, double m_Ymaxtile) {

		// The tile bounds are copied into fields first because the corner conversion further down
		// reads them from there.
		this.m_lod = m_lod;
		this.m_currentTileX = m_currentTileX;
		this.m_currentTileY = m_currentTileY;
		this.m_Xmintile = m_Xmintile;
		this.m_Ymintile = m_Ymintile;
		this.m_Xmaxtile = m_Xmaxtile;
		this.m_Ymaxtile = m_Ymaxtile;

		int numSDOCoords = 0;
		int numSDOIDs = 0;
		int k = 0;
		IDs idx = null;
		Points pt = null;
		Hashtable htSDO = null;
		DataInputStream isSDO = null;
		double x = 0;
		double y = 0;
		double z = 0;
		InputStream isSDOs = null;
		double[] arrAux;

		// The nested try blocks turn an SQLException from the BLOB calls and an IOException from
		// the stream reads into a RuntimeException after printing the stack trace, so construction
		// stops rather than finishing with partly filled arrays.
		try {
			try {
				// TINBlobs[h] is read with the same index, so TINBlobs needs at least as many
				// entries as SDOBlobs; the later TIN loop walks all of TINBlobs, so the two arrays
				// are expected to have the same length.
				for (int h = 0; h < SDOBlobs.length; h++) {
					// A point record is dims doubles followed by two ints, (1 + dims) * 8 bytes:
					// with dims 3 that is 32 bytes, so a 320-byte BLOB holds 10 points. A TIN
					// entry is two ints, 8 bytes, each naming one triangle vertex.
					numSDOCoords += (int) (SDOBlobs[h].length() / ((1 + dims) * 8));
					numSDOIDs += (int) (TINBlobs[h].length() / (8));
					int itemsPerBlob = (int) (TINBlobs[h].length() / (3 * 8));
				}

				// One vertex per TIN entry with three values each, so a point shared by several
				// triangles is stored once per triangle.
				m_coords = new double[3 * numSDOIDs];
				int[] arrBLK_ID = new int[numSDOIDs];
				int[] arrPT_ID = new int[numSDOIDs];
				// Five slots per vertex (block id, point id, x, y, z), so 15 per triangle; the
				// edge passes below read in steps of 15 and therefore expect the vertex count to
				// be a multiple of three.
				arrAux = new double[m_coords.length + arrBLK_ID.length + arrPT_ID.length];

				InputStream is = null;
				DataInputStream isTIN = null;
				htSDO = new Hashtable();
				int vertexIndex = 0;
				// The points of every point BLOB go into one table keyed by (block id, point id),
				// so a TIN entry may name a point from any of them; a repeated key keeps the later
				// coordinates.
				for (int i = 0; i < SDOBlobs.length; i++) {
					int nCoords = (int) (SDOBlobs[i].length() / ((1 + dims) * 8));
					// An already open BLOB is closed first so it can be reopened read-only and
					// streamed from its start.
					if (SDOBlobs[i].isOpen())
						SDOBlobs[i].close();
					SDOBlobs[i].open(LargeObjectAccessMode.MODE_READONLY);
					isSDOs = SDOBlobs[i].getBinaryStream();
					isSDO = new DataInputStream(isSDOs);
					for (int j = 0; j < nCoords; j++) {
						x = isSDO.readDouble();
						y = isSDO.readDouble();
						z = isSDO.readDouble();

						// Ordinates after z are read only to move the stream on to the id pair.
						for (int l = 0; l < (dims - 3); l++) {
							isSDO.readDouble();
						}
						int blkId = isSDO.readInt();
						int ptId = isSDO.readInt();

						htSDO.put(new IDs(blkId, ptId), new Points(x, y, z));
					}
					isSDOs.close();
					SDOBlobs[i].close();
				}

				Points pti = null;
				int auxIndex = 0;
				// Second pass: each TIN entry is resolved through htSDO, so all point BLOBs must
				// be loaded first. Consecutive entries form triangles, vertices 0-2 the first, 3-5
				// the second, and this grouping runs on across BLOB boundaries.
				for (int i = 0; i < TINBlobs.length; i++) {
					int nCoords = (int) (TINBlobs[i].length() / (8));
					if (TINBlobs[i].isOpen())
						TINBlobs[i].close();
					TINBlobs[i].open(LargeObjectAccessMode.MODE_READONLY);
					is = TINBlobs[i].getBinaryStream();

					isTIN = new DataInputStream(is);
					for (int i2 = 0; i2 < nCoords; i2++) {
						int BLK_IDT = isTIN.readInt();
						int PT_ID = isTIN.readInt();
						// An id pair missing from htSDO gives null here, and the coordinate reads
						// below then throw.
						pti = (Points) htSDO.get(new IDs(BLK_IDT, PT_ID));

						arrBLK_ID[vertexIndex] = BLK_IDT;
						arrPT_ID[vertexIndex] = PT_ID;

						m_coords[vertexIndex * 3 + 0] = pti.getX(pti);
						m_coords[vertexIndex * 3 + 1] = pti.getY(pti);
						m_coords[vertexIndex * 3 + 2] = pti.getZ(pti);

						// five values per vertex: block id, point id, x, y, z
						arrAux[auxIndex] = arrBLK_ID[vertexIndex];

						arrAux[auxIndex + 1] = arrPT_ID[vertexIndex];
						arrAux[auxIndex + 2] = m_coords[vertexIndex * 3 + 0];
						arrAux[auxIndex + 3] = m_coords[vertexIndex * 3 + 1];
						arrAux[auxIndex + 4] = m_coords[vertexIndex * 3 + 2];
						auxIndex += 5;
						vertexIndex++;
					}
					is.close();
					TINBlobs[i].close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Converts the tile's lower-left and upper-right corners: each is built as a point in SRID
		// 54004, transformed from Popular Mercator to 8307 and relabelled 4327. Index m steps 0
		// and 2 over coordTile, so geomTile[0] is (xmin, ymin) and geomTile[1] is (xmax, ymax).
		JGeometry[] geomTile = new JGeometry[2];
		int lC1 = 0;

		double[] coordTile = new double[4];
		coordTile[0] = this.m_Xmintile;
		coordTile[1] = this.m_Ymintile;
		coordTile[2] = this.m_Xmaxtile;
		coordTile[3] = this.m_Ymaxtile;

		double[] point = new double[2];
		double[] point2 = new double[2];

		for (int m = 0; m <= 2; m += 2) {
			geomTile[lC1] = new JGeometry(coordTile[m], coordTile[m + 1], 54004);
			geomTile[lC1].tfm_PopularMercator_to_8307(true);
			geomTile[lC1].setSRID(4327);
			lC1++;
		}

		point = geomTile[0].getPoint();
		point2 = geomTile[1].getPoint();

		// The converted corners are kept both in the 4326 fields and in point and point2, from
		// which the tile rectangle is built below.
		setXminTile4326(point[0]);
		setYminTile4326(point[1]);
		setXmaxTile4326(point2[0]);
		setYmaxTile4326(point2[1]);

		/*
		 * Finding shared edges between triangles and put on an Hashtable
		 */
		for (int n = 0; n < arrAux.length; n += 15) {
			// First edge pass over the triangle at offset n. Vertex k (0, 1, 2) has its block id
			// at n+5k, point id at n+5k+1, x at n+5k+2, y at n+5k+3 and z at n+5k+4; each directed
			// edge carries ids and coordinates of its start and end.
			Edges p1p2 = null;
			Edges p2p1 = null;
			Edges p2p3 = null;
			Edges p3p2 = null;
			Edges p1p3 = null;
			Edges p3p1 = null;
			double ptA = 0;
			double ptB = 0;
			double ptC = 0;
			double ptD = 0;
			// Side comes from the y values: end y below start y gives left, above gives right,
			// equal gives horizon. For example, p1 y = 10 and p2 y = 4 makes p1p2 left and, in the
			// mirrored test, p2p1 right.
			if (arrAux[n + 8] < arrAux[n + 3]) {
				p1p2 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 5], arrAux[n + 6], arrAux[n + 2], arrAux[n + 3],
						arrAux[n + 4], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p1p2", "left");
			} else {
				if (arrAux[n + 8] > arrAux[n + 3]) {
					p1p2 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 5], arrAux[n + 6], arrAux[n + 2], arrAux[n + 3],
							arrAux[n + 4], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p1p2", "right");
				} else {
					if (arrAux[n + 8] == arrAux[n + 3]) {
						p1p2 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 5], arrAux[n + 6], arrAux[n + 2], arrAux[n + 3],
								arrAux[n + 4], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p1p2", "horizon");

					}
				}

			}

			// The reverse edge uses the same rule with start and end swapped, so an edge and its
			// reverse get opposite sides unless both are horizon.
			if (arrAux[n + 3] < arrAux[n + 8]) {
				p2p1 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 0], arrAux[n + 1], arrAux[n + 7], arrAux[n + 8],
						arrAux[n + 9], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p2p1", "left");
			} else {
				if (arrAux[n + 3] > arrAux[n + 8]) {
					p2p1 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 0], arrAux[n + 1], arrAux[n + 7], arrAux[n + 8],
							arrAux[n + 9], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p2p1", "right");

				} else {
					if (arrAux[n + 3] == arrAux[n + 8]) {
						p2p1 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 0], arrAux[n + 1], arrAux[n + 7], arrAux[n + 8],
								arrAux[n + 9], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p2p1", "horizon");
					}
				}

			}
			if (arrAux[n + 13] < arrAux[n + 8]) {
				p2p3 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 10], arrAux[n + 11], arrAux[n + 7], arrAux[n + 8],
						arrAux[n + 9], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p2p3", "left");
			} else {
				if (arrAux[n + 13] > arrAux[n + 8]) {
					p2p3 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 10], arrAux[n + 11], arrAux[n + 7], arrAux[n + 8],
							arrAux[n + 9], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p2p3", "right");
				} else {
					if (arrAux[n + 13] == arrAux[n + 8]) {
						p2p3 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 10], arrAux[n + 11], arrAux[n + 7], arrAux[n + 8],
								arrAux[n + 9], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p2p3", "horizon");
					}
				}
			}
			if (arrAux[n + 8] < arrAux[n + 13]) {
				p3p2 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 5], arrAux[n + 6], arrAux[n + 12], arrAux[n + 13],
						arrAux[n + 14], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p3p2", "left");
			} else {
				if (arrAux[n + 8] > arrAux[n + 13]) {
					p3p2 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 5], arrAux[n + 6], arrAux[n + 12], arrAux[n + 13],
							arrAux[n + 14], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p3p2", "right");

				} else {
					if (arrAux[n + 8] == arrAux[n + 13]) {
						p3p2 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 5], arrAux[n + 6], arrAux[n + 12],
								arrAux[n + 13], arrAux[n + 14], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p3p2", "horizon");
					}
				}
			}

			// p3p1 and p1p3 close the triangle from vertex 3 back to vertex 1: the third forward
			// edge and its reverse.
			if (arrAux[n + 3] < arrAux[n + 13]) {
				p3p1 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 0], arrAux[n + 1], arrAux[n + 12], arrAux[n + 13],
						arrAux[n + 14], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p3p1", "left");
			} else {
				if (arrAux[n + 3] > arrAux[n + 13]) {
					p3p1 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 0], arrAux[n + 1], arrAux[n + 12], arrAux[n + 13],
							arrAux[n + 14], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p3p1", "right");
				} else {
					if (arrAux[n + 3] == arrAux[n + 13]) {
						p3p1 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 0], arrAux[n + 1], arrAux[n + 12], arrAux[n + 13],
								arrAux[n + 14], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p3p1", "horizon");
					}
				}
			}

			if (arrAux[n + 13] < arrAux[n + 3]) {
				p1p3 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 10], arrAux[n + 11], arrAux[n + 2], arrAux[n + 3],
						arrAux[n + 4], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p1p3", "left");
			} else {
				if (arrAux[n + 13] > arrAux[n + 3]) {
					p1p3 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 10], arrAux[n + 11], arrAux[n + 2], arrAux[n + 3],
							arrAux[n + 4], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p1p3", "right");
				} else {
					if (arrAux[n + 13] == arrAux[n + 3]) {
						p1p3 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 10], arrAux[n + 11], arrAux[n + 2], arrAux[n + 3],
								arrAux[n + 4], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p1p3", "horizon");
					}
				}
			}

			// Edges.equals matches either direction but hashCode follows the key's own order, so
			// an edge is found only under the order it was stored in. Each forward edge is looked
			// up by its reverse; a neighbour that walked the shared edge the other way stored
			// exactly that order, and the hit removes it as interior. Example: triangle A stores
			// (1,7)->(1,8); triangle B's forward edge (1,8)->(1,7) looks up (1,7)->(1,8), finds
			// it, and neither stays. On a miss the forward edge is stored.
			if ((Edges) m_exteriorEdges.get(p2p1) != null) {
				m_exteriorEdges.remove(p2p1);
				m_exteriorEdges.remove(p1p2);

			} else {
				m_exteriorEdges.put(p1p2, p1p2);
			}
			// Same test for the second edge: p3p2 is the reverse looked up and p2p3 the forward
			// edge stored.
			if ((Edges) m_exteriorEdges.get(p3p2) != null) {
				m_exteriorEdges.remove(p3p2);
				m_exteriorEdges.remove(p2p3);
			} else {
				m_exteriorEdges.put(p2p3, p2p3);
			}
			// For the third edge the reverse is p1p3 and the stored forward edge is p3p1, keeping
			// the p1, p2, p3, p1 walking order.
			if ((Edges) m_exteriorEdges.get(p1p3) != null) {
				m_exteriorEdges.remove(p1p3);
				m_exteriorEdges.remove(p3p1);
			} else {
				m_exteriorEdges.put(p3p1, p3p1);
			}
		}

		/*
		 * Remove from hashTable m_exteriorEdges the edges that do not
		 * intersect the tile boundaries
		 */
		Rectangle2D tileCoords = new Rectangle2D.Double(point[0], point[1], point2[0] - point[0], point2[1] - point[1]);
		// Second pass: the rectangle spans the converted corners while raw vertex x and y are
		// tested against it, so vertices must be in the same system as those corners. Edges are
		// rebuilt exactly as in the first pass, so the forward ones match the stored keys.
		for (int n = 0; n < arrAux.length; n += 15) {

			Edges p1p2 = null;
			Edges p2p1 = null;
			Edges p2p3 = null;
			Edges p3p2 = null;
			Edges p1p3 = null;
			Edges p3p1 = null;

			if (arrAux[n + 8] < arrAux[n + 3]) {
				p1p2 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 5], arrAux[n + 6], arrAux[n + 2], arrAux[n + 3],
						arrAux[n + 4], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p1p2", "left");
			} else {
				if (arrAux[n + 8] > arrAux[n + 3]) {
					p1p2 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 5], arrAux[n + 6], arrAux[n + 2], arrAux[n + 3],
							arrAux[n + 4], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p1p2", "right");
				} else {
					if (arrAux[n + 8] == arrAux[n + 3]) {
						p1p2 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 5], arrAux[n + 6], arrAux[n + 2], arrAux[n + 3],
								arrAux[n + 4], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p1p2", "horizon");

					}
				}

			}
			if (arrAux[n + 3] < arrAux[n + 8]) {
				p2p1 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 0], arrAux[n + 1], arrAux[n + 7], arrAux[n + 8],
						arrAux[n + 9], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p2p1", "left");
			} else {
				if (arrAux[n + 3] > arrAux[n + 8]) {
					p2p1 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 0], arrAux[n + 1], arrAux[n + 7], arrAux[n + 8],
							arrAux[n + 9], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p2p1", "right");
				} else {
					if (arrAux[n + 3] == arrAux[n + 8]) {
						p2p1 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 0], arrAux[n + 1], arrAux[n + 7], arrAux[n + 8],
								arrAux[n + 9], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p2p1", "horizon");
					}
				}

			}

			if (arrAux[n + 13] < arrAux[n + 8]) {
				p2p3 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 10], arrAux[n + 11], arrAux[n + 7], arrAux[n + 8],
						arrAux[n + 9], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p2p3", "left");
			} else {
				if (arrAux[n + 13] > arrAux[n + 8]) {
					p2p3 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 10], arrAux[n + 11], arrAux[n + 7], arrAux[n + 8],
							arrAux[n + 9], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p2p3", "right");
				} else {
					if (arrAux[n + 13] == arrAux[n + 8]) {
						p2p3 = new Edges(arrAux[n + 5], arrAux[n + 6], arrAux[n + 10], arrAux[n + 11], arrAux[n + 7], arrAux[n + 8],
								arrAux[n + 9], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p2p3", "horizon");
					}
				}
			}
			if (arrAux[n + 8] < arrAux[n + 13]) {
				p3p2 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 5], arrAux[n + 6], arrAux[n + 12], arrAux[n + 13],
						arrAux[n + 14], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p3p2", "left");
			} else {
				if (arrAux[n + 8] > arrAux[n + 13]) {
					p3p2 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 5], arrAux[n + 6], arrAux[n + 12], arrAux[n + 13],
							arrAux[n + 14], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p3p2", "right");

				} else {
					if (arrAux[n + 8] == arrAux[n + 13]) {
						p3p2 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 5], arrAux[n + 6], arrAux[n + 12],
								arrAux[n + 13], arrAux[n + 14], arrAux[n + 7], arrAux[n + 8], arrAux[n + 9], "p3p2", "horizon");
					}
				}
			}

			if (arrAux[n + 3] < arrAux[n + 13]) {
				p3p1 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 0], arrAux[n + 1], arrAux[n + 12], arrAux[n + 13],
						arrAux[n + 14], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p3p1", "left");
			} else {
				if (arrAux[n + 3] > arrAux[n + 13]) {
					p3p1 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 0], arrAux[n + 1], arrAux[n + 12], arrAux[n + 13],
							arrAux[n + 14], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p3p1", "right");
				} else {
					if (arrAux[n + 3] == arrAux[n + 13]) {
						p3p1 = new Edges(arrAux[n + 10], arrAux[n + 11], arrAux[n + 0], arrAux[n + 1], arrAux[n + 12], arrAux[n + 13],
								arrAux[n + 14], arrAux[n + 2], arrAux[n + 3], arrAux[n + 4], "p3p1", "horizon");
					}
				}
			}

			if (arrAux[n + 13] < arrAux[n + 3]) {
				p1p3 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 10], arrAux[n + 11], arrAux[n + 2], arrAux[n + 3],
						arrAux[n + 4], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p1p3", "left");
			} else {
				if (arrAux[n + 13] > arrAux[n + 3]) {
					p1p3 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 10], arrAux[n + 11], arrAux[n + 2], arrAux[n + 3],
							arrAux[n + 4], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p1p3", "right");
				} else {
					if (arrAux[n + 13] == arrAux[n + 3]) {
						p1p3 = new Edges(arrAux[n + 0], arrAux[n + 1], arrAux[n + 10], arrAux[n + 11], arrAux[n + 2], arrAux[n + 3],
								arrAux[n + 4], arrAux[n + 12], arrAux[n + 13], arrAux[n + 14], "p1p3", "horizon");
					}
				}
			}

			// Only the three forward segments are tested; an exterior edge whose segment does not
			// meet the rectangle is removed, and removing an edge already cancelled as interior
			// has no effect.
			Line2D ln1 = new Line2D.Double(arrAux[n + 2], arrAux[n + 3], arrAux[n + 7], arrAux[n + 8]); // p1
																										// p2
			Line2D ln2 = new Line2D.Double(arrAux[n + 7], arrAux[n + 8], arrAux[n + 12], arrAux[n + 13]); // p2
																											// p3
			Line2D ln3 = new Line2D.Double(arrAux[n + 12], arrAux[n + 13], arrAux[n + 2], arrAux[n + 3]); // p3
																											// p1

			if (!tileCoords.intersectsLine(ln1)) {
				m_exteriorEdges.remove(p1p2);
			}
			if (!tileCoords.intersectsLine(ln2)) {
				m_exteriorEdges.remove(p2p3);
			}
			if (!tileCoords.intersectsLine(ln3)) {
				m_exteriorEdges.remove(p3p1);
			}

		}

		// The surviving edges are counted per side; each enumeration walks the keys, which are the
		// same Edges objects as the values.
		int countLeft = 0;
		Enumeration en = getExteriorEdges().keys();

		while (en.hasMoreElements()) {
			Edges edge = (Edges) en.nextElement();

			if (edge.getedgetype().equals("left")) {

				countLeft++;

			}
		}

		int countHorizon = 0;
		Enumeration en2 = getExteriorEdges().keys();

		while (en2.hasMoreElements()) {
			Edges edge = (Edges) en2.nextElement();

			if (edge.getedgetype().equals("horizon")) {

				countHorizon++;
			}
		}

		int countRight = 0;
		Enumeration en3 = getExteriorEdges().keys();

		while (en3.hasMoreElements()) {
			Edges edge = (Edges) en3.nextElement();

			if (edge.getedgetype().equals("right")) {
				countRight++;

			}
		}

		// The horizon value is the start y (getc2) of the first horizon edge the Hashtable
		// enumeration yields; both ends of a horizon edge share that y, and the value stays 1 when
		// no horizon edge survives.
		double horizonLevel = 1;
		Enumeration en4 = getExteriorEdges().keys();

		while (en4.hasMoreElements()) {
			Edges edge = (Edges) en4.nextElement();

			if (edge.getedgetype().equals("horizon")) {
				horizonLevel = edge.getc2();

				break;
			}

		}

		sethorizonedgescount(countHorizon);
		setleftedgescount(countLeft);
		setrightedgescount(countRight);
		sethorizoncoords(horizonLevel);

	}

	/**
	 * Returns the exterior edges of this TIN block.
	 */
	public Hashtable getExteriorEdges() {
		// Returns the table itself, so changes a caller makes show up in this block.
		return m_exteriorEdges;
	}

	/**
	 * 
	 * @param tblk
	 *            the TIN block whose coordinates are taken over
	 * @param mbr
	 *            the new Mercator bounds (xmin, ymin, xmax, ymax)
	 * @param mapedges
	 *            the exterior edges of the new TIN block
	 * 
	 */
	public TINBlock(TINBlock tblk, double[] mbr, Hashtable mapedges) {

		// Coordinates of the source block, nine values per triangle; the conversions below handle
		// length / 9 whole triangles.
		double[] mcoords = tblk.getmcoords();
		m_mbr = new double[6];

		// Kept in Popular Mercator because the four-argument getTextureCoordinates works only from
		// m_coordsMercator.
		m_coordsMercator = coordsIntersected4327IntoMercator(mcoords);
		// The supplied edge table is stored as given; edges are not recomputed here.
		m_exteriorEdges = mapedges;

		// The Mercator values are converted back, so m_coords holds the round-tripped coordinates
		// rather than the source block's array.
		double[] mcoordsTemp = coordsIntersectedMercatorInto4327(m_coordsMercator);

		int i;
		double xMin = 0, yMin = 0, xMax = 0, yMax = 0, zMin = 0, zMax = 0;

		m_coords = new double[mcoordsTemp.length];

		m_coords = mcoordsTemp;

		for (i = 0; i < m_coords.length; i += 3) {
			if (i == 0) {
				xMax = m_coords[0]; // X coordinates
				yMax = m_coords[1]; // Y coordinates
				xMin = m_coords[0]; // X coordinates
				yMin = m_coords[1]; // Y coordinates

				zMin = m_coords[2]; // Z coordinates
				zMax = m_coords[2]; // Z coordinates
			}

			if (m_coords[i + 0] > xMax)
				xMax = m_coords[i + 0];
			if (m_coords[i + 1] > yMax)
				yMax = m_coords[i + 1];
			if (m_coords[i + 0] < xMin)
				xMin = m_coords[i + 0];
			if (m_coords[i + 1] < yMin)
				yMin = m_coords[i + 1];

			if (m_coords[i + 2] < zMin)
				zMin = m_coords[i + 2];
			if (m_coords[i + 2] > zMax)
				zMax = m_coords[i + 2]; // z

		}

		// The MBR comes from the mbr argument, not from the vertices: its order xmin, ymin, xmax,
		// ymax fills slots 0, 1, 3 and 4 of the six-slot layout.
		m_mbr = new double[6];

		// Gets the MBR
		m_mbr[0] = mbr[0]; // xmin
		m_mbr[3] = mbr[2]; // xmax
		m_mbr[1] = mbr[1];// ymin
		m_mbr[4] = mbr[3];// ymax

		/*
		 * Converts the MBR corners from Mercator into 4327
		 */
		JGeometry[] geomTile = new JGeometry[2];
		int lC = 0;
		// j steps 0 and 3, picking (m_mbr[0], m_mbr[1]) and (m_mbr[3], m_mbr[4]); each pair is
		// converted from SRID 54004 to 8307 and relabelled 4327.
		for (int j = 0; j <= 3; j += 3) {
			geomTile[lC] = new JGeometry(m_mbr[j], m_mbr[j + 1], 54004);
			geomTile[lC].tfm_PopularMercator_to_8307(true);
			geomTile[lC].setSRID(4327);
			lC++;
		}

		double[] point = new double[2];
		double[] point2 = new double[2];
		point = geomTile[0].getPoint(); // xmin ymin for the MBR
		point2 = geomTile[1].getPoint(); // xmax ymax for the MBR

		m_mbr[0] = point[0]; // xmin
		m_mbr[3] = point2[0]; // xmax
		m_mbr[1] = point[1];// ymin
		m_mbr[4] = point2[1];// ymax
		// Both z slots are set to zero, so this box carries no height range.
		m_mbr[2] = 0; // zmin
		m_mbr[5] = 0;// zmax

	}

	/**
	 * sets the level for this tin block
	 */
	public void setlevel(int i) {
		// Overwrites the value the tile constructor stored; getlevel returns it.
		m_lod = i;
	}

	/**
	 * sets the currentTileXvalue for this tin block
	 */
	public void setTileX(long x) {
		m_currentTileX = x;
	}

	/**
	 * sets the currentTileYvalue for this tin block
	 */
	public void setTileY(long y) {
		m_currentTileY = y;
	}

	/**
	 * gets the currentTileXvalue for this tin block
	 */
	public long getTileX() {
		return m_currentTileX;
	}

	/**
	 * gets the currentTileYvalue for this tin block
	 */
	public long getTileY() {
		return m_currentTileY;
	}

	/**
	 * gets the level for this tin block
	 */
	public int getlevel() {
		return m_lod;
	}

	/**
	 * sets the tiles called by this tin block
	 */
	public void setTilesCalled(LinkedHashMap map) {
		// Stores the given map itself in place of the initial empty one.
		m_lowTileCalled = map;
	}

	/**
	 * gets the tiles called by this tin block
	 */
	public LinkedHashMap getTilesCalled() {
		return m_lowTileCalled;
	}

	/**
	 * Returns the raw Mercator coordinates of this TIN.
	 * 
	 * @return the raw Mercator coordinates of this TIN.
	 */
	public double[] getmcoordsMercator() {
		return m_coordsMercator;
	}

	/**
	 * sets the horizon coordinates
	 */
	public void sethorizoncoords(double z) {

		m_coordshorizon = z;
	}

	/**
	 * gets the horizon coordinates
	 */
	public double gethorizoncoords() {
		return m_coordshorizon;
	}

	/**
	 * sets whether four child levels are to be called
	 */
	public void setFourChilds(boolean fourChilds) {

		m_fourchilds = fourChilds;
	}

	/**
	 * gets whether four child levels are to be called
	 */
	public boolean getFourChilds() {
		return m_fourchilds;
	}

	/**
	 * sets horizon edges count
	 */
	public void sethorizonedgescount(int i) {
		m_counth = i;
	}

	/**
	 * sets left edges count
	 */
	public void setleftedgescount(int i) {
		m_countl = i;
	}

	/**
	 * sets right edges count
	 */
	public void setrightedgescount(int i) {
		m_countr = i;
	}

	/**
	 * gets horizon edges count
	 */
	public int gethorizonedgescount() {
		return m_counth;
	}

	/**
	 * gets left edges count
	 */
	public int getleftedgescount() {
		return m_countl;
	}

	/**
	 * gets right edges count
	 */
	public int getrightedgescount() {
		return m_countr;
	}

	public void settilesBorder(Hashtable ht) {

		m_tilesBorder = ht;
	}

	public Hashtable gettilesBorder() {
		return m_tilesBorder;
	}

	/**
	 * Parses a TIN or a DEM from a binary representation. The points are
	 * provided in both BLOBs and kept in the order they appear in the two
	 * BLOBs.
	 *
	 * @param TINBlobs
	 *            BLOB containing (point) IDs.
	 * @param SDOBlobs
	 *            BLOB containing points as coordinates.
	 * @param dims
	 *            point dimensionality, i.e., two-dimensional or
	 *            three-dimensional
	 */
	public TINBlock(int objId, int blkId,
			OracleBlob TINBlobs, OracleBlob SDOBlobs, int dims, DbTheme theme, String trlvl, int m_level, int maxpyramidLevel,
			String m_TINBlockTable) {

		// Level and maximum pyramid level are stored before anything else because getlod, called
		// during texture loading below, reads them.
		m_objId = objId;
		m_blkId = blkId;
		m_dims = dims;
		m_TINTheme = theme;
		this.m_level = m_level;
		this.m_TINBlockTable = m_TINBlockTable;
		this.m_maxpyramidLevel = maxpyramidLevel;
		// trlvl must be non-null, since settrlvl calls equals on it.
		settrlvl(trlvl);

		try {
			// Same record sizes as the tile constructor: (1 + dims) * 8 bytes per point and 8
			// bytes per TIN entry.
			int numSDOCoords = (int) (SDOBlobs.length() / ((1 + dims) * 8));
			int numSDOIDs = (int) (TINBlobs.length() / (8));
			int itemsPerBlob = (int) (TINBlobs.length() / (3 * 8));

			// With m fixed at 1 the nested loops below read n = numSDOCoords records, one per
			// outer step.
			int m = 1;

			int n = numSDOCoords / m;

			if (SDOBlobs.isOpen())
				SDOBlobs.close();
			SDOBlobs.open(LargeObjectAccessMode.MODE_READONLY);
			InputStream isSDO = SDOBlobs.getBinaryStream();
			DataInputStream dis = new DataInputStream(isSDO);

			// Points of this one BLOB keyed by (block id, point id) for the vertex lookup that
			// follows.
			Hashtable ht = new Hashtable();

			double x = 0;
			double y = 0;
			double z = 0;

			// Texture coordinates mirror m_coords: three floats per vertex, the third left at 0 in
			// the planar case.
			m_coords = new double[3 * numSDOIDs];
			m_texturecoordinates = new float[m_coords.length];

			// The first vertex replaces these start values at i1 == 0; with no vertices at all the
			// MBR keeps them.
			double xMin = Double.MAX_VALUE;
			double xMax = Double.MIN_VALUE;
			double yMin = Double.MAX_VALUE;
			double yMax = Double.MIN_VALUE;
			double zMin = Double.MAX_VALUE;
			double zMax = Double.MIN_VALUE;
			double ax, ay;

			for (int m2 = 0; m2 < n; m2++) {
				for (int i = 0; i < m; i++) {

					x = dis.readDouble();
					y = dis.readDouble();
					z = dis.readDouble();

					// Extra ordinates after z are skipped to reach the id pair.
					for (int l = 0; l < (m_dims - 3); l++) {
						dis.readDouble();
					}

					int ptBlkId = dis.readInt();
					int ptId = dis.readInt();

					ht.put(new IDs(ptBlkId, ptId), new Points(x, y, z));

					if (x == -157.51667 && y == 23.9833333 && z == 6889.6)
						System.out.println("Coord founded x,y,z: " + x + " , " + y + " ," + z);
					if (x == -161.0 && y == 18.0166667 && z == 12687.8)
						System.out.println("Coord founded for first row ");

				}
			}
			isSDO.close();
			SDOBlobs.close();

			// The point BLOB is closed before the TIN BLOB is opened; every id pair read below has
			// to match a point loaded above.
			if (TINBlobs.isOpen())
				TINBlobs.close();
			TINBlobs.open(LargeObjectAccessMode.MODE_READONLY);
			InputStream is = TINBlobs.getBinaryStream();
			DataInputStream disTIN = new DataInputStream(is);

			for (int i1 = 0; i1 < (numSDOIDs); i1++) {
				int BLK_ID = disTIN.readInt();
				int PT_ID = disTIN.readInt();

				// An id pair missing from ht gives null and the coordinate reads then throw.
				Points pt = (Points) ht.get(new IDs(BLK_ID, PT_ID));

				m_coords[3 * i1 + 0] = pt.getX(pt);
				m_coords[3 * i1 + 1] = pt.getY(pt);
				m_coords[3 * i1 + 2] = pt.getZ(pt);

				// The first vertex seeds all six bounds; later vertices only widen them.
				if (i1 == 0) {
					xMax = m_coords[0];
					yMax = m_coords[1];

					xMin = m_coords[0];
					yMin = m_coords[1];

					zMin = m_coords[2];
					zMax = m_coords[2];
				}

				if (m_coords[3 * i1 + 0] > xMax)
					xMax = m_coords[3 * i1 + 0];
				if (m_coords[3 * i1 + 1] > yMax)
					yMax = m_coords[3 * i1 + 1];
				if (m_coords[3 * i1 + 0] < xMin)
					xMin = m_coords[3 * i1 + 0];
				if (m_coords[3 * i1 + 1] < yMin)
					yMin = m_coords[3 * i1 + 1];

				if (m_coords[3 * i1 + 2] < zMin)
					zMin = m_coords[3 * i1 + 2];
				if (m_coords[3 * i1 + 2] > zMax)
					zMax = m_coords[3 * i1 + 2];

				if (xMin > m_coords[3 * i1 + 0])
					xMin = m_coords[3 * i1 + 0];
				if (xMax < m_coords[3 * i1 + 0])
					xMax = m_coords[3 * i1 + 0];
				if (yMin > m_coords[3 * i1 + 1])
					yMin = m_coords[3 * i1 + 1];
				if (yMax < m_coords[3 * i1 + 1])
					yMax = m_coords[3 * i1 + 1];
				if (zMin > m_coords[3 * i1 + 2])
					zMin = m_coords[3 * i1 + 2];
				if (zMax < m_coords[3 * i1 + 2])
					zMax = m_coords[3 * i1 + 2];
			}

			// for texture coordinates
				if (!getshowTexturesURL()) {
					// Planar mapping over the block's box: u = (x - xMin) / (xMax - xMin), written
					// as bx + ax * x. For example, xMin 10 and xMax 20 give ax 0.1 and bx -1, so x
					// 15 maps to 0.5. When every vertex has the same x or y the divisor is zero
					// and the results are not finite.
					ax = 1.0 / (xMax - xMin);
					ay = 1.0 / (yMax - yMin);
					double bx = -ax * xMin;
					double by = -ay * yMin;

					for (int t = 0; t < numSDOIDs; t++) {
						m_texturecoordinates[3 * t + 0] = (float) (bx + ax * m_coords[3 * t + 0]);
						m_texturecoordinates[3 * t + 1] = (float) (by + ay * m_coords[3 * t + 1]);
						m_texturecoordinates[3 * t + 2] = 0;
					}
				}
				if (getshowTexturesURL()) {
					m_texturecoordinates = new float[m_coords.length];
					// The loader receives the finished m_coords, the theme, the value from getlod
					// and the shared m_textureMap; getlod reads m_level and m_maxpyramidLevel, set
					// at the top of this constructor.
					m_textureLoader = new TextureLoaderForDEMsAndTINs(getmcoords(), m_TINTheme, getlod(), m_textureMap);
					m_textureLoader.TextureGeom();
					// One-tile case: texture coordinates and a single texture come from the
					// loader, and that texture is enabled.
					if (m_textureLoader.isinOneTile()) {
						m_isinTile = true;
						m_texturecoordinates = m_textureLoader.getTextureCoords();
						m_texture2D = m_textureLoader.getTexture2D();
						m_texture2D.setEnable(true);
					}

					// Multi-tile case: per-tile bounds and textures are copied into arrays sized
					// by the loader's tile count, index h matching the loader's tile index.
					if (!m_textureLoader.isinOneTile()) {
						m_isinTile = false;
						m_numberOfTilesPerBlock = m_textureLoader.getNumberOfTiles();
						m_mapTile = new TileMapBoundsinBlocks[m_numberOfTilesPerBlock];
						m_textureinTile = new Texture2D[m_numberOfTilesPerBlock];
						for (int h = 0; h < m_numberOfTilesPerBlock; h++) {
							m_mapTile[h] = m_textureLoader.getTileMapBounds(h);
							m_textureinTile[h] = m_mapTile[h].getTextureinTile();
						}
					}
				}

			// Slots 0-2 take the minima and 3-5 the maxima, each in x, y, z order.
			m_mbr = new double[6];
			// xmin
			m_mbr[0] = xMin;
			// xmax
			m_mbr[3] = xMax;
			// ymin
			m_mbr[1] = yMin;
			m_mbr[4] = yMax;
			// zmin
			m_mbr[2] = zMin;
			// zmax
			m_mbr[5] = zMax;

			is.close();

			TINBlobs.close();

		}

		catch (SQLException e) {
			// Errors from the BLOB or stream calls are printed and rethrown unchecked.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	public int getObjId() {
		return m_objId;
	}

	public int getBlkId() {
		return m_blkId;
	}

	public void settrlvl(String trlvl) {
		// Only the exact string "2" sets the flag; any other value clears it, and a null argument
		// throws.
		if (trlvl.equals("2")) {
			m_booltrlvl = true;
		}

		else
			m_booltrlvl = false;
	}

	/*
	 * sets the bounds of the current tile in 4326
	 */
	public void setXminTile4326(double Xmin) {
		m_Xmin4326 = Xmin;
	}

	public void setXmaxTile4326(double Xmax) {
		m_Xmax4326 = Xmax;
	}

	public void setYminTile4326(double Ymin) {
		m_Ymin4326 = Ymin;
	}

	public void setYmaxTile4326(double Ymax) {
		m_Ymax4326 = Ymax;
	}

	public double getXminTile4326() {
		return m_Xmin4326;
	}

	public double getYminTile4326() {
		return m_Ymin4326;
	}

	public double getXmaxTile4326() {
		return m_Xmax4326;
	}

	public double getYmaxTile4326() {
		return m_Ymax4326;
	}

	/*
	 * Key made of a block id and a point id, mapped to the (x,y,z)
	 * coordinates of that point
	 */
	public class IDs {
		int BLK_ID;
		int PT_ID;

		IDs(int BLK_ID, int PT_ID) {
			this.BLK_ID = BLK_ID;
			this.PT_ID = PT_ID;
		}

		/**
		 * These getters read the ids of the argument, not of this instance.
		 */
		int getBLK_ID(IDs id) {
			return id.BLK_ID;
		}

		int getPT_ID(IDs id) {
			return id.PT_ID;
		}

		/**
		 * Hash of the two ids written as decimal text back to back: (1, 23) and (12, 3) both give
		 * "123" and share a hash, and equals then tells them apart by comparing each id.
		 */
		public int hashCode() {
			String key = "" + BLK_ID + PT_ID;
			return key.hashCode();
		}

		public boolean equals(Object o) {			
			return o != null && o instanceof IDs && this.BLK_ID == ((IDs) o).BLK_ID && this.PT_ID == ((IDs) o).PT_ID;
		}

	}

	public class Edges {
		/**
		 * Ids are held as doubles because they are taken from the double array arrAux.
		 */
		double blk1;
		double pt1;
		double blk2;
		double pt2;
		/**
		 * Start vertex: coord1 is x, coord2 is y, coordz1 is z; end vertex: coord3 is x, coord4 is
		 * y, coordz2 is z.
		 */
		double coord1;
		double coord2;
		double coordz1;
		double coord3;
		double coord4;
		double coordz2;

		/**
		 * medge names the edge within its triangle, such as p1p2 or p2p1; mhandside holds left,
		 * right or horizon.
		 */
		String medge;
		String mhandside;

		double cxmin, cymin, cxmax, cymax;

		Edges(double blk1, double pt1, double blk2, double pt2, double coord1, double coord2, double coordz1, double coord3,
				double coord4, double coordz2, String edge, String side) {
			this.blk1 = blk1;
			this.pt1 = pt1;
			this.blk2 = blk2;
			this.pt2 = pt2;
			this.coord1 = coord1;
			this.coord2 = coord2;
			this.coord3 = coord3;
			this.coord4 = coord4;
			this.coordz1 = coordz1;
			this.coordz2 = coordz2;
			this.medge = edge;
			this.mhandside = side;

		}

		double getblk1() {
			return blk1;
		}

		double getpt1() {
			return pt1;
		}

		double getblk2() {
			return blk2;
		}

		double getpt2() {
			return pt2;
		}

		double getc1() {
			return coord1;
		}

		double getc2() {
			return coord2;

		}

		double getc3() {
			return coord3;
		}

		double getc4() {

			return coord4;
		}

		double getcz1() {
			return coordz1;
		}

		double getcz2() {

			return coordz2;
		}

		/**
		 * Returns the side, not the edge name.
		 */
		String getedgetype() {
			return mhandside;
		}

		/**
		 * Hash over the ids in stored order: ids 1.0, 7.0, 1.0, 8.0 give "1.07.01.08.0", while the
		 * reversed edge gives "1.08.01.07.0", so the two directions usually hash apart even though
		 * equals matches them.
		 */
		public int hashCode() {
			String key = "" + blk1 + pt1 + blk2 + pt2;
			return key.hashCode();
		}

		public boolean equals(Object o) {

			// equal in the same or in the reversed direction
			return o != null && o instanceof Edges && ((this.blk1 == ((Edges) o).blk1 && this.pt2 == ((Edges) o).pt2
					&& this.blk2 == ((Edges) o).blk2 && this.pt1 == ((Edges) o).pt1)
					|| (this.blk2 == ((Edges) o).blk1 && this.pt2 == ((Edges) o).pt1 && this.blk1 == ((Edges) o).blk2
							&& this.pt1 == ((Edges) o).pt2));

		}

		/**
		 * Text form with ids, x and y of both ends, name and side; the z values are left out.
		 */
		public String getString() {

			return blk1 + "," + pt1 + "," + blk2 + "," + pt2 + "," + coord1 + "," + coord2 + "," + coord3 + "," + coord4 + ","
					+ medge + "," + mhandside;

		}
	}

	public boolean get_trlvl() {
		return m_booltrlvl;
	}

	public class Points {
		double x;
		double y;
		double z;

		Points(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Like the IDs getters these read the argument; callers in this class pass the same
		 * instance.
		 */
		double getX(Points pt) {
			return pt.x;
		}

		double getY(Points pt) {
			return pt.y;
		}

		double getZ(Points pt) {
			return pt.z;
		}

	}

	/**
	 * Returns the number of points of this TIN block.
	 *
	 * @return number of points parsed by this TIN parser.
	 */
	public int getNumPoints() {
		// Each vertex takes three doubles, so a block of 4 triangles (12 vertices, 36 values)
		// returns 12.
		return m_coords.length / 3;
	}

	/**
	 * Returns the internal six-slot array itself.
	 */
	public double[] getMBR() {
		return m_mbr;
	}

	/**
	 * for adding the texture coordinates
	 * 
	 * @return the texture coordinates
	 */
	public float[] getTextureCoordinates() {

		return m_texturecoordinates;
	}

	public boolean getshowTexturesURL() {
		int a = 0;
		boolean textureURLshow;

		// Texture mode is on when isTextureURLDefined returns any non-null value; the theme, its
		// style and its texture style all have to be present for this chain of calls.
		if (m_TINTheme.getStyle().getTextureStyle().isTextureURLDefined() != null) {
			textureURLshow = true;
		}

		else
			textureURLshow = false;

		return textureURLshow;

	}

	/**
	 * returns the coordinates of this TIN block.
	 * 
	 * @return the coordinates
	 */
	public double[] getmcoords() {

		return m_coords;
	}

	/**
	 * returns the max lod needed.
	 * 
	 * @return the lod
	 */
	public int getlod() {
		// determine tile level from LOD settings by using the TIN themes's
		// basic lod settings
		double dist = 0, activationDistance;
		try {

			// dist is the fixed value from determineThemeGeneralizationDistance, which a subclass
			// can override.
			dist = determineThemeGeneralizationDistance();
			// activationDistance is read from the theme's XML definition through the vis3d
			// namespace resolver; it has to parse as an int, since Integer.parseInt throws
			// NumberFormatException otherwise and only XSLException is caught.
			Node node = ((XMLNode) m_TINTheme.m_definition.getDocumentElement()).selectSingleNode(
					"/vis3d:theme3d/vis3d:lod/vis3d:generalization/@activationDistance", Vis3dXPaths.Vis3dResolver.RESOLVER);
			activationDistance = (double) Integer.parseInt(node.getNodeValue());

			// Number of halvings from dist down to activationDistance, less 3, shifted by how far
			// the level is below the top of the pyramid. For example, activationDistance 468750
			// gives 30e6 / 468750 = 64, log2 6, minus 3 is 3; with maximum level 5 and level 2 the
			// result is 6.
			return (int) Math.round((Math.log(dist / activationDistance) / Math.log(2.0d)) - 3 + m_maxpyramidLevel - m_level);
		} catch (XSLException e) {
			// An XPath failure yields 0.
			return 0;
		}
	}

	public Texture2D getTexture2D() {
		return m_texture2D;
	}

	public boolean isinOneTile() {
		return m_isinTile;
	}

	public int getNumberOfTiles() {
		return m_numberOfTilesPerBlock;
	}

	public TileMapBoundsinBlocks getTileMapBounds(int i) {

		return m_mapTile[i];
	}

	public Texture2D getTextureinTile(int i) {
		return m_textureinTile[i];
	}

	public boolean isTriangleInOneTile(double[] mcoords, double[] boundsOfTile, int i) {
		// bounds are xmin, ymin, xmax, ymax and i is the start of a nine-value triangle. The test
		// is inclusive on every side, so a vertex on the border counts as inside; all three
		// vertices' x and y must pass, and z is not checked.
		if (mcoords[i + 0] >= boundsOfTile[0] && mcoords[i + 0] <= boundsOfTile[2] && mcoords[i + 1] >= boundsOfTile[1]
				&& mcoords[i + 1] <= boundsOfTile[3]
				&& mcoords[i + 3] >= boundsOfTile[0] && mcoords[i + 3] <= boundsOfTile[2] && mcoords[i + 4] >= boundsOfTile[1]
				&& mcoords[i + 4] <= boundsOfTile[3]
				&& mcoords[i + 6] >= boundsOfTile[0] && mcoords[i + 6] <= boundsOfTile[2] && mcoords[i + 7] >= boundsOfTile[1]
				&& mcoords[i + 7] <= boundsOfTile[3]) {

			return true;
		} else
			return false;

	}

	protected double determineThemeGeneralizationDistance() throws XSLException {

		// Fixed 30,000,000, the numerator of the ratio in getlod.
		return 30 * 1e6;
	}

	/**
	 * converts the input triangle coordinates from 4327 into Popular Mercator.
	 * 
	 * @param mcoords4327
	 *            coordinates 4327
	 * @return coordinates in Popular Mercator
	 */

	public double[] coordsIntersected4327IntoMercator(double[] mcoords4327) {

		// ords holds one closed ring of four points, the first vertex repeated at the end.
		double[] ords = new double[8];
		JGeometry g = null;
		double[] coordsInMercator = new double[mcoords4327.length];

		double[] mbrAux = new double[8];
		int r = 0;
		int s = 0;
		// Element info 1, 1003, 1 says the ordinates start at offset 1 and form one exterior
		// polygon ring of straight segments; with gtype 2003 each triangle becomes a
		// two-dimensional polygon.
		int[] info = new int[3];
		info[0] = 1;
		info[1] = 1003;
		info[2] = 1;
		// each triangle is converted as a closed polygon
		for (int h = 0; h < (mcoords4327.length / 9); h++) {
			// s walks the input and r the output, both nine values per triangle; output values
			// after the last whole triangle stay 0.
			ords[0] = mcoords4327[s];// x1
			ords[1] = mcoords4327[s + 1]; // y1
			ords[2] = mcoords4327[s + 3]; // x2
			ords[3] = mcoords4327[s + 4];// y2

			ords[4] = mcoords4327[s + 6];// x3
			ords[5] = mcoords4327[s + 7];// y3

			ords[6] = mcoords4327[s];// x1
			ords[7] = mcoords4327[s + 1];// y1
			// The polygon is created with SRID 4327 and relabelled 8307 before the transform to
			// Popular Mercator.
			g = new JGeometry(2003, 4327, info, ords);

			g.setSRID(8307);
			g.tfm_8307_to_PopularMercator(true);
			double[] p = new double[2];
			// Only the first three converted points are copied back; the closing point is dropped.
			p = g.getOrdinatesArray();

			// 9 coordinates for each triangle
			coordsInMercator[r] = p[0];
			coordsInMercator[r + 1] = p[1];

			// Heights are copied unchanged; only x and y are transformed.
			coordsInMercator[r + 2] = mcoords4327[s + 2];// z1

			coordsInMercator[r + 3] = p[2];
			coordsInMercator[r + 4] = p[3];

			coordsInMercator[r + 5] = mcoords4327[s + 5];// z2

			coordsInMercator[r + 6] = p[4];
			coordsInMercator[r + 7] = p[5];
			coordsInMercator[r + 8] = mcoords4327[s + 8];// z3
			r += 9;
			g = null;
			s += 9;

		}

		return coordsInMercator;
	}

	/**
	 * converts the input triangle coordinates from Popular Mercator into 4327.
	 * 
	 * @param mcoordsmerc
	 *            coordinates in Popular Mercator
	 * @return coordinates 4327
	 */

	public double[] coordsIntersectedMercatorInto4327(double[] mcoordsmerc) {

		double[] ords = new double[8];
		JGeometry g = null;
		double[] coordsIn4327 = new double[mcoordsmerc.length];

		double[] mbrAux = new double[8];
		int r = 0;
		int s = 0;
		int[] info = new int[3];
		info[0] = 1;
		info[1] = 1003;
		info[2] = 1;
		// each triangle is converted as a closed polygon
		for (int h = 0; h < (mcoordsmerc.length / 9); h++) {
			ords[0] = mcoordsmerc[s];// x1
			ords[1] = mcoordsmerc[s + 1]; // y1
			ords[2] = mcoordsmerc[s + 3]; // x2
			ords[3] = mcoordsmerc[s + 4];// y2

			ords[4] = mcoordsmerc[s + 6];// x3
			ords[5] = mcoordsmerc[s + 7];// y3

			ords[6] = mcoordsmerc[s];// x1
			ords[7] = mcoordsmerc[s + 1];// y1
			// Inverse of the method above: the ring is created in 54004, transformed to 8307 and
			// relabelled 4327, with z values again passed through unchanged.
			g = new JGeometry(2003, 54004, info, ords);

			g.tfm_PopularMercator_to_8307(true);
			g.setSRID(4327);

			double[] p = new double[2];
			p = g.getOrdinatesArray();

			/*
			 * 9 coordinates for each triangle
			 */
			coordsIn4327[r] = p[0];
			coordsIn4327[r + 1] = p[1];

			coordsIn4327[r + 2] = mcoordsmerc[s + 2];// z1

			coordsIn4327[r + 3] = p[2];
			coordsIn4327[r + 4] = p[3];

			coordsIn4327[r + 5] = mcoordsmerc[s + 5];// z2

			coordsIn4327[r + 6] = p[4];
			coordsIn4327[r + 7] = p[5];
			coordsIn4327[r + 8] = mcoordsmerc[s + 8];// z3
			r += 9;
			g = null;
			s += 9;
		}

		return coordsIn4327;
	}

	public void settinBlocksinCurrentTile(boolean m_tinBlocksinCurrentTile) {
		this.m_tinBlocksinCurrentTile = m_tinBlocksinCurrentTile;

	}

	public boolean istinBlocksinCurrentTile() {
		if (m_tinBlocksinCurrentTile) {
			return true;
		} else
			return false;

	}

	/**
	 * Computes the texture coordinates of the Mercator coordinates relative to
	 * the given texture bounds.
	 * 
	 * @param txMinX
	 *            minimum x of the texture
	 * @param txMinY
	 *            minimum y of the texture
	 * @param txWidth
	 *            width of the texture
	 * @param txHeight
	 *            height of the texture
	 */

	public float[] getTextureCoordinates(double txMinX, double txMinY, double txWidth, double txHeight) {

		JGeometry[] geomTile = new JGeometry[2];
		int lC = 0;
		for (int i = 0; i <= 3; i += 3) {
			geomTile[lC] = new JGeometry(m_mbr[i], m_mbr[i + 1], 4327);
			geomTile[lC].setSRID(8307);
			geomTile[lC].tfm_8307_to_PopularMercator(true);
			lC++;
		}

		int i;
		double mxmin = 0, mymin = 0, mxmax = 0, mymax = 0, zmin = 0, zmax = 0, ax, ay;

		// Bounding box of the Mercator vertices; in this class only the copying constructor
		// assigns m_coordsMercator, so this overload needs a block built that way.
		for (i = 0; i < m_coordsMercator.length; i += 3) {
			if (i == 0) {
				mxmax = m_coordsMercator[0]; // X coordinates
				mymax = m_coordsMercator[1]; // Y coordinates

				mxmin = m_coordsMercator[0]; // X coordinates
				mymin = m_coordsMercator[1]; // Y coordinates

				zmin = m_coordsMercator[2]; // Z coordinates
				zmax = m_coordsMercator[2]; // Z coordinates
			}
			if (m_coordsMercator[i + 0] > mxmax)
				mxmax = m_coordsMercator[i + 0];
			if (m_coordsMercator[i + 1] > mymax)
				mymax = m_coordsMercator[i + 1];
			if (m_coordsMercator[i + 0] < mxmin)
				mxmin = m_coordsMercator[i + 0];
			if (m_coordsMercator[i + 1] < mymin)
				mymin = m_coordsMercator[i + 1];

			if (m_coordsMercator[i + 2] < zmin)
				zmin = m_coordsMercator[i + 2];
			if (m_coordsMercator[i + 2] > zmax)
				zmax = m_coordsMercator[i + 2]; // z

		}

		/*
		 * converts the theme mbr's into relative coordinates between 0 and 1,
		 * so it matches with the texture mbr coordinates
		 */
		double relXmin, relYmin, relXmax = 0, relYmax;

		// Box corners expressed as fractions of the texture extent.
		relXmin = (mxmin - txMinX) / txWidth;
		relXmax = (mxmax - txMinX) / txWidth;
		relYmin = (mymin - txMinY) / txHeight;
		relYmax = (mymax - txMinY) / txHeight;

		/*
		 * normalize and linearise the mbrs
		 */
		ax = (relXmin - relXmax) / (mxmin - mxmax);// slope on the x axis
		// The line through (mxmin, relXmin) and (mxmax, relXmax) has slope 1 / txWidth and
		// intercept -txMinX / txWidth, so each x maps to (x - txMinX) / txWidth. For example,
		// txMinX 1000 and txWidth 500 take x 1250 to 0.5. If every vertex has the same x the slope
		// is 0 / 0.
		double bx = relXmin - ax * mxmin; // the intercept for the mbr relative
									// coordinates

		ay = (relYmin - relYmax) / (mymin - mymax);
		// The y mapping follows the same pattern with txMinY and txHeight.
		double by = relYmin - ay * mymin;

		// Output matches the input layout, nine floats per triangle with every third value 0;
		// slots after the last whole triangle stay 0.
		float[] texturecoord = new float[m_coordsMercator.length];
		int t = 0;
		for (int h = 0; h < m_coordsMercator.length / 9; h++) {
			texturecoord[t] = (float) (bx + ax * m_coordsMercator[t + 0]); // x

			texturecoord[t + 1] = (float) (by + ay * m_coordsMercator[t + 1]); // y
			texturecoord[t + 2] = 0;

			texturecoord[t + 3] = (float) (bx + ax * m_coordsMercator[t + 3]); // x1

			texturecoord[t + 4] = (float) (by + ay * m_coordsMercator[t + 4]); // y1
			texturecoord[t + 5] = 0;
			texturecoord[t + 6] = (float) (bx + ax * m_coordsMercator[t + 6]); // x2

			texturecoord[t + 7] = (float) (by + ay * m_coordsMercator[t + 7]); // y2
			texturecoord[t + 8] = 0;

			t += 9;

		}

		return texturecoord;

	}

	public void setTexture(Texture2D tex) {
		// The given texture is stored and enabled; a null argument throws.
		this.m_texture2D = tex;
		m_texture2D.setEnable(true);
	}

	public Texture2D getTexture() {

		return m_texture2D;
	}

	public void setMapTile(TileMapBoundsinBlocks[] mapTile) {
		// Only the first element of the argument is kept, in a new one-element array, so the
		// argument must hold at least one entry.
		m_mapTile = new TileMapBoundsinBlocks[1];
		m_mapTile[0] = mapTile[0];

	}

}
