/*
 * A Swing level editor that lets the user draw collision polygons, place level objects, and lay
 * tile images on ten decorative layers. It loads and saves all of this in a binary .ppl file, and
 * a save also writes a small PNG preview of the decoration. main finds the tile directory, loads
 * the PNG tiles into a side palette and builds the menus before it constructs the panel, because
 * the constructor attaches listeners to those static menu items. The mouse, wheel and key handlers
 * all work on shared state: the edit mode, the camera offset and zoom, the selections and the drag
 * points. paintComponent draws world coordinates through the camera transform, and
 * getCameraTransformedPoint inverts that transform for input.
 */
import com.seisw.util.geom.Poly;
import com.seisw.util.geom.PolyDefault;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import json.Value;

public class PewPewEdit extends JPanel implements MouseMotionListener, MouseListener, WindowListener, MouseWheelListener, KeyListener {
	/**
	 * Draw edits polygon vertices, Object edits level objects, and Decor places tiles on layer
	 * decorLayer. The mode is static so the menu listener class and every handler see one shared
	 * value.
	 */
	enum EditMode{Draw, Object, Decor};
	/**
	 * Supplies the random flips, rotation and tile used by the R key.
	 */
	private static Random rand = new Random();
	
	private static final long serialVersionUID = 61620296978950594L;
	/**
	 * loadMap reads exactly this many decor blocks, saveMap writes one per decorObjects list, and
	 * the constructor creates this many lists, so all three stay in step only through this
	 * constant.
	 */
	public static final int decorLayerCount = 10;
	private static TagDb tagDb = null;
	/**
	 * tiles and tileFilenames are parallel lists: index i in one matches index i in the other.
	 * main fills both together.
	 */
	private static List<Image> tiles = new ArrayList<Image>();
	private static List<String> tileFilenames = new ArrayList<String>();
	int tileScroll = 0;
	/**
	 * Total palette height in pixels, counted as each tile's height plus a 32 px gap. It is the
	 * range for right-drag scrolling in the palette.
	 */
	static int tileScrollHeight = 0;
	
	private List<Polygon> polygons = new ArrayList<Polygon>();
	private List<LevelObject> objects = new ArrayList<LevelObject>();
	List<String> tags = new ArrayList<String>();
	/**
	 * Map size in 64-unit cells, taken from overworld.json in loadMap. -1 means unknown, and
	 * paintComponent then draws no border.
	 */
	int mapSizeX = -1, mapSizeY = -1;
	/**
	 * Holds the same Point2D objects stored in the polygons, so moving a selected point moves the
	 * polygon vertex directly.
	 */
	List<Point2D> selectedVertices = new ArrayList<Point2D>();
	List<LevelObject> selectedObjects = new ArrayList<LevelObject>();
	List<List<DecorObject>> decorObjects = new ArrayList<List<DecorObject>>();
	/**
	 * newPolygon holds the committed clicks of the polygon being drawn. drawNewPolygon is a copy
	 * of it plus the cursor point, used as a preview; it is null when there is nothing to preview.
	 */
	Polygon newPolygon = new Polygon();
	Polygon drawNewPolygon = new Polygon();
	/**
	 * startDrag and endDrag are world points of the current press and drag, used for rubber-band
	 * selection and click detection. startOnVertex is the vertex the press landed on.
	 */
	Point2D startDrag = null, endDrag = null, startOnVertex = null;
	LevelObject startOnObject = null;
	/**
	 * World position from the previous mouse event; drags move things by the difference from it.
	 */
	Point2D lastMousePos = null;
	public static String imageDir;
	DecorObject startOnDecor = null;
	Color decorPanelBackground = Color.black;
	/**
	 * Background colours that a double right-click on the palette cycles through.
	 */
	List<Color> colors = new ArrayList<Color>(Arrays.asList(new Color[]{Color.black, Color.white, Color.blue}));
	/**
	 * A world point w appears on screen at (w.x + 256 in Decor mode) * cameraZoom - cameraX, and
	 * at w.y * cameraZoom - cameraY.
	 */
	double cameraX, cameraY, cameraZoom;
	/**
	 * An empty name makes Save open a file chooser.
	 */
	String saveFileName = "";
	
	static JCheckBoxMenuItem editModeDraw, editModeObject;
	static List<JCheckBoxMenuItem> editModeDecor = new ArrayList<JCheckBoxMenuItem>();
	static JMenuItem saveMap, loadMap, newMap, fixRotation;
	static EditMode editMode = EditMode.Decor;
	static int decorLayer = 0;
	/**
	 * Button number from the last press. mouseDragged checks it for 2 (middle) to pan.
	 */
	private int buttonDown;
	/**
	 * Template whose size, name, type and values are copied into objects created by a
	 * double-click.
	 */
	private LevelObject copyObject;
	/**
	 * Last cursor position in screen coordinates, from mouseMoved; the key handlers use it to find
	 * the tile under the cursor.
	 */
	private Point mousePos;
	private boolean showAllLayers = false;
	private Image errorImage;

	public static void main(String[] args) {
		boolean found = false;
		imageDir = "android/assets/textures/level/tiles";
		// Tries the relative path with 0 to 9 "../" prefixes, so the editor can start from several
		// working directories.
		for (int i=0;i<10;i++) {
			File f = new File(imageDir);
			if (f.exists()) {
				found = true;
				break;
			}
			imageDir = "../" + imageDir;
		}
		if (!found) {
			imageDir = "assets/textures/level/tiles";
			for (int i=0;i<10;i++) {
				File f = new File(imageDir);
				if (f.exists()) {
					found = true;
					break;
				}
				imageDir = "../" + imageDir;
			}
		}
		if (found) {
			String loadError = "";
			// The tag database sits in the same directory as the tiles and decides which tiles the
			// palette shows.
			tagDb = new TagDb(imageDir + "/tags.txt");
			for (File f : new File(imageDir).listFiles()) {
				String name = f.getPath();
				// Keeps only files whose last extension is .png, in any letter case.
				if (name.indexOf('.') != -1 && name.substring(name.lastIndexOf('.')).toLowerCase().equals(".png")) {
					Image img = new ImageIcon(name).getImage();
					// May crop and overwrite the file on disk; the warnings it returns are
					// collected and shown in one dialog.
					loadError += testImageForWhiteSpace(name);
					tiles.add(img);
					tileFilenames.add(f.getName());
				}
			}
			if (!loadError.equals(""))
				JOptionPane.showMessageDialog(null, loadError);
		} else
			System.err.println("Could not find texture directory");
		// Uses the same height-plus-32 layout as paintComponent. Example: tiles 64 and 96 px high
		// give 64+32+96+32 = 224.
		tileScrollHeight = 0;
		for (int i=0;i<tiles.size();i++)
			tileScrollHeight += tiles.get(i).getHeight(null) + 32;
		
		final JFrame frame = new JFrame("PewPewEdit");
		frame.setSize(1300, 1024);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JMenu file = new JMenu("File");
		JMenu editMode = new JMenu("Edit Mode");
		JMenuItem polyEdit = new NarrowMenuItem("Polygon Editor"), 
				collisionEdit = new NarrowMenuItem("Collision Editor"),
				overworldEdit = new NarrowMenuItem("Overworld Editor");
		fixRotation = new NarrowMenuItem("Fix Rotation");
		polyEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new CollisionShapeEditWindow(frame);
			}
		});
		collisionEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new CollisionShapeEditWindow(frame);
			}
		});
		file.add(newMap = new JMenuItem("New"));
		file.add(loadMap = new JMenuItem("Open"));
		file.add(saveMap = new JMenuItem("Save"));
		editMode.add(editModeDraw = new JCheckBoxMenuItem("Draw", PewPewEdit.editMode == EditMode.Draw));
		editMode.add(editModeObject = new JCheckBoxMenuItem("Object", PewPewEdit.editMode == EditMode.Object));
		for (int i=0;i<decorLayerCount;i++) {
			JCheckBoxMenuItem decorItem = new JCheckBoxMenuItem("Decorative " + (i+1), PewPewEdit.editMode == EditMode.Decor && decorLayer == i); 
			editModeDecor.add(decorItem);
			editMode.add(decorItem);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(file);
		menuBar.add(editMode);
		menuBar.add(polyEdit);
		menuBar.add(collisionEdit);
		menuBar.add(fixRotation);
		menuBar.add(overworldEdit);
		frame.setJMenuBar(menuBar);
		// Created only after every static menu item exists, since the constructor adds listeners
		// to them.
		final PewPewEdit editor = new PewPewEdit();
		overworldEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				new OverworldEditWindow(frame, editor);
			}
		});
		frame.setContentPane(editor);
		frame.addWindowListener(editor);
		// Keys are heard on the frame, not the panel, so keyTyped gets keys whatever has focus
		// inside the frame.
		frame.addKeyListener(editor);
		// The arguments are joined with spaces, so a path the shell split at spaces is rebuilt.
		// Example: "my" "level.ppl" becomes "my level.ppl".
		if (args.length > 0) {
			String fileName = "";
			for (int i=0;i<args.length;i++)
				fileName += args[i] + " ";
			editor.loadMap(fileName.trim());
			editor.saveFileName = fileName.trim();
		} else {
			// With no file argument, start-up opens the overworld window instead.
			new OverworldEditWindow(frame, editor);
		}
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Returns warning text for one PNG; names containing ".2.png" are skipped. A side that is not
	 * a multiple of 32 gets a suggested size one step up, e.g. width 70 gives (1+2)*32 = 96. For
	 * images with alpha it measures the fully transparent margins, and any margin over 32 px is
	 * reported and cropped away.
	 */
	private static String testImageForWhiteSpace(String name) {
		String ret = "";
		if (name.indexOf(".2.png")!=-1)
			return "";
		try {
			BufferedImage image = ImageIO.read(new File(name));
			if (image.getWidth() % 32 != 0)
				ret += "WARNING!: File " + name + "'s width is not a multiple of 32. It's " + image.getWidth() + "px wide. Please change its width to " + ((1+image.getWidth()/32)*32) + "px\r\n";
			if (image.getHeight() % 32 != 0)
				ret += "WARNING!: File " + name + "'s height is not a multiple of 32. It's " + image.getHeight() + "px high. Please change its height to " + ((1+image.getHeight()/32)*32) + "px\r\n";
			// Without an alpha channel no pixel can be transparent, so the margin scan is skipped.
			if (!image.getColorModel().hasAlpha())
				return ret;
			int marginLeft=0,marginRight=0,marginTop=0,marginBottom=0;
			boolean topLineTransparent = true, bottomLineTransparent = true, leftLineTransparent = true, rightLineTransparent = true;
			// Scans rows from the top and bottom at once. A pixel counts as visible when its alpha
			// byte (bits 24-31 of the ARGB value) is above 2. Each flag stays false once a visible
			// pixel is seen, so a margin counts only the leading run of clear rows; 40 clear rows,
			// then content, gives marginTop 40.
			for (int y=0;y<image.getHeight();y++) {
				for (int x=0;x<image.getWidth();x++) {
					if (((image.getRGB(x,y) >> 24) & 0xFF) > 2)
						topLineTransparent = false;
					if (((image.getRGB(x,image.getHeight()-1-y) >> 24) & 0xFF) > 2)
						bottomLineTransparent = false;
				}
				if (topLineTransparent)
					marginTop++;
				if (bottomLineTransparent)
					marginBottom++;
			}
			// Uses the same leading-run count for columns from the left and right edges.
			for (int x=0;x<image.getWidth();x++) {
				for (int y=0;y<image.getHeight();y++) {
					if (((image.getRGB(x,y) >> 24) & 0xFF) > 2)
						leftLineTransparent = false;
					if (((image.getRGB(image.getWidth()-1-x,y) >> 24) & 0xFF) > 2)
						rightLineTransparent = false;
				}
				if (leftLineTransparent)
					marginLeft++;
				if (rightLineTransparent)
					marginRight++;
			}
			if (marginTop > 32)
				ret += "WARNING! File " + name + " has a " + marginTop + "px margin on the top that is too big!\r\n";
			if (marginBottom > 32)
				ret += "WARNING! File " + name + " has a " + marginBottom + "px margin on the bottom that is too big!\r\n";
			if (marginLeft > 32)
				ret += "WARNING! File " + name + " has a " + marginLeft + "px margin on the left that is too big!\r\n";
			if (marginRight > 32)
				ret += "WARNING! File " + name + " has a " + marginRight + "px margin on the right that is too big!\r\n";
			if (marginTop > 32 || marginBottom > 32 || marginLeft > 32 || marginRight > 32) {
				try {
					// Each margin is rounded down to a multiple of 32 before cropping, so a width
					// that was a multiple of 32 stays one. Example: margins of 40 left and 70
					// right remove 32 and 64.
					BufferedImage cropped = image.getSubimage(myFloor(marginLeft,32), myFloor(marginTop,32), image.getWidth()-myFloor(marginLeft,32)-myFloor(marginRight,32), image.getHeight()-myFloor(marginBottom,32)-myFloor(marginTop,32));
					// Replaces the source tile file with the cropped image.
					ImageIO.write(cropped, "png", new File(name));
				} catch (Exception ex) {
					// If cropping or writing fails, the crop rectangle is printed instead.
					System.out.println(myFloor(marginLeft,32));
					System.out.println(myFloor(marginTop,32));
					System.out.println(image.getWidth()-myFloor(marginLeft,32)-myFloor(marginRight,32));
					System.out.println(image.getHeight()-myFloor(marginBottom,32)-myFloor(marginTop,32));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Rounds a non-negative value down to a multiple of gridSize. Example: myFloor(70,32) is 64.
	 */
	private static int myFloor(int value, int gridSize) {
		return value / gridSize * gridSize;
	}

	public PewPewEdit() {
		// One list per layer, indexed by the layer number that the menu and decorLayer use.
		for (int i=0;i<decorLayerCount;i++)
			decorObjects.add(new ArrayList<DecorObject>());
		// Each edit-mode item gets its own listener that knows which item it belongs to.
		editModeDraw.addActionListener(new EditModeActionListener(editModeDraw));
		editModeObject.addActionListener(new EditModeActionListener(editModeObject));
		for (JCheckBoxMenuItem item : editModeDecor)
			item.addActionListener(new EditModeActionListener(item));
		newMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				polygons.clear();
				newPolygon.vertices.clear();
				// Set to null rather than cleared so paintComponent skips the preview.
				drawNewPolygon = null;
				objects.clear();
				for (List<DecorObject> o : decorObjects)
					o.clear();
				// The new map has no name yet, so its first Save asks for one.
				saveFileName = "";
				repaint();
			}
		});
		saveMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!saveFileName.equals("")) {
					saveMap(saveFileName);
				} else {
					JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
					if (chooser.showSaveDialog(PewPewEdit.this) == JFileChooser.CANCEL_OPTION)
						return;
					String fileName = chooser.getSelectedFile().getPath();
					// Appends .ppl unless the name already ends in it; "level" becomes "level.ppl"
					// and "level.txt" becomes "level.txt.ppl".
					if (fileName.lastIndexOf('.') == -1 || !fileName.substring(fileName.lastIndexOf('.')).equals(".ppl"))
						fileName += ".ppl";
					saveFileName = fileName;
					saveMap(fileName);
				}
			}
		});
		loadMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
				if (chooser.showOpenDialog(PewPewEdit.this) == JFileChooser.CANCEL_OPTION)
					return;
				String fileName = chooser.getSelectedFile().getPath();
				// loadMap also records the chosen file as saveFileName, so later saves go back to
				// it.
				loadMap(fileName);				
			}
		});
		fixRotation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Multiplies every decorative rotation on all layers by 90, e.g. 3 becomes 270.
				// Each run multiplies again, so a second run turns 90 into 8100.
				if (JOptionPane.showConfirmDialog(PewPewEdit.this, "Are you sure?") != JOptionPane.YES_OPTION)
					return;
				for (List<DecorObject> layer : decorObjects)
					for (DecorObject o : layer)
						o.rotation *= 90;
				repaint();
			}
		});
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		setBackground(Color.black);
		// Stands in for any decorative tile whose file cannot be loaded.
		errorImage = new ImageIcon(imageDir + "/error.png").getImage();
		// Reopens the autosave that windowClosing writes, so that the last session comes back on
		// start; the first Save still asks for a name.
		loadMap("tmp.ppl");
		saveFileName = "";
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		AffineTransform orig = g2.getTransform();
		// In Decor mode the left 256 px hold the tile palette. Tiles that pass the tag filter are
		// stacked from -tileScroll with 32 px gaps, and the clip then moves right of the palette
		// so the map never paints over it.
		if (editMode == EditMode.Decor) {
			g2.setClip(new Rectangle2D.Double(0, 0, 256, getHeight()));
			g2.setColor(decorPanelBackground);
			g2.fill(new Rectangle2D.Double(0, 0, 256, getHeight()));
			int y = -tileScroll;
			for (int i=0;i<tiles.size();i++)
				if (tagDb.testTag(tileFilenames.get(i), tags)) {
					g2.drawImage(tiles.get(i), 0, y, this);
					y += tiles.get(i).getHeight(this) + 32;
				}
			g2.setClip(new Rectangle2D.Double(256, 0, getWidth()-256, getHeight()));
		}
		
		// Builds the world-to-screen mapping that getCameraTransformedPoint inverts; the extra 256
		// shift in Decor mode places the map right of the palette.
		AffineTransform tx = new AffineTransform(orig);
		tx.translate(-cameraX, -cameraY);
		tx.scale(cameraZoom, cameraZoom);
		if (editMode == EditMode.Decor)
			tx.translate(256, 0);
		g2.setTransform(tx);
		// A stroke of 1/zoom world units stays one screen pixel wide at any zoom.
		g2.setStroke(new BasicStroke((float)(1/cameraZoom)));
		g2.setColor(new Color(0.1f, 0.1f, 0.1f));
		// Grid lines every 32 world units, starting at the multiple of 32 nearest the camera's
		// left edge.
		for (int i=(int)myRound(cameraX/cameraZoom,32); i<cameraX/cameraZoom+getWidth()/cameraZoom; i+=32)
			g2.draw(new Line2D.Double(i,cameraY/cameraZoom,i,(cameraY+getHeight())/cameraZoom));
		for (int i=(int)myRound(cameraY/cameraZoom,32); i<cameraY/cameraZoom+getHeight()/cameraZoom; i+=32)
			g2.draw(new Line2D.Double(cameraX/cameraZoom,i,(cameraX+getWidth())/cameraZoom,i));
		// Draws four 500-unit bands in the grid colour around the map area 0..mapSizeX*64 by
		// 0..mapSizeY*64. Example: mapSizeX 10 puts the right band at x 640.
		if (mapSizeX != -1 && mapSizeY != -1) {
			g2.fill(new Rectangle2D.Double(-500, -500, 500, 1000+mapSizeY*64));
			g2.fill(new Rectangle2D.Double(-500, -500, 1000+mapSizeX*64, 500));
			g2.fill(new Rectangle2D.Double(mapSizeX*64, -500, 500, 1000+mapSizeY*64));
			g2.fill(new Rectangle2D.Double(-500, mapSizeY*64, 1000+mapSizeX*64, 500));
		}
		
		// Draw order is polygons, preview polygon, objects, selection rectangle, then decorative
		// layers by index, so higher layers cover lower ones.
		for (Polygon p : polygons) 
			drawPolygon(p, g2, Color.white);
		if (drawNewPolygon != null)
			drawPolygon(drawNewPolygon, g2, Color.yellow);
		for (LevelObject o : objects)
			o.draw(g2, cameraZoom, selectedObjects.contains(o));
		if (startDrag != null && endDrag != null) {
			g2.setColor(new Color(1, 1, 1, 0.2f));
			g2.fill(new Rectangle2D.Double(startDrag.getX(), startDrag.getY(), endDrag.getX() - startDrag.getX(), endDrag.getY() - startDrag.getY()));
			g2.setColor(Color.white);
			g2.draw(new Rectangle2D.Double(startDrag.getX(), startDrag.getY(), endDrag.getX() - startDrag.getX(), endDrag.getY() - startDrag.getY()));
		}
		
		int i = 0;
		for (List<DecorObject> objects : decorObjects) {
			// The active decor layer, or every layer when L has turned on showAllLayers, is
			// opaque; the others are drawn at 25% alpha.
			if ((editMode == EditMode.Decor && i == decorLayer) || showAllLayers)
				g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER));
			else
				g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.25f));
			for (DecorObject o : objects) {
				// The tile is placed with its top-left at position, then mirrored and rotated
				// about its own centre, so flips and turns keep it in the same cell.
				AffineTransform ltx = new AffineTransform();
				ltx.translate(o.position.getX(), o.position.getY());
				if (o.fliph) {
					ltx.translate(o.image.getWidth(this)/2, 0);
					ltx.scale(-1,1);
					ltx.translate(-o.image.getWidth(this)/2, 0);
				}
				if (o.flipv) {
					ltx.translate(0, o.image.getHeight(this)/2);
					ltx.scale(1,-1);
					ltx.translate(0, -o.image.getHeight(this)/2);
				}
				ltx.rotate(Math.toRadians(o.rotation), o.image.getWidth(this)/2, o.image.getHeight(this)/2);
				g2.drawImage(o.image, ltx, this);
			}
			i++;
		}
		// Restores composite, transform and clip so later Swing painting is not affected.
		g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER));
		g2.setTransform(orig);
		g2.setClip(null);
	}
	/**
	 * Draws each vertex as a 10 px screen square, yellow if selected and red otherwise. It also
	 * draws the edge to the next vertex, wrapping to the first. i equals next only for a
	 * one-vertex polygon, which gets no edge.
	 */
	private void drawPolygon(Polygon p, Graphics2D g2, Color color) {
		for (int i=0;i<p.vertices.size();i++) {
			int next = (i+1)%p.vertices.size();
			Point2D v1 = p.vertices.get(i), v2 = p.vertices.get(next);
			if (selectedVertices.contains(v1))
				g2.setColor(Color.yellow);
			else
				g2.setColor(Color.red);
			g2.draw(new Rectangle2D.Double(v1.getX()-5/cameraZoom, v1.getY()-5/cameraZoom, 10/cameraZoom, 10/cameraZoom));
			if (i!=next) {
				g2.setColor(color);
				g2.draw(new Line2D.Double(v1,v2));
				// show wall normal
				Point2D center = new Point2D.Double((v1.getX()+v2.getX())/2,(v1.getY()+v2.getY())/2);
				// The normal is the edge direction v1-v2 turned a quarter and scaled to unit
				// length. Example: v1=(0,0) and v2=(10,0) give (-10,0), and the normal becomes
				// (0,1). It is drawn as a 10 px tick from the edge midpoint.
				Point2D normal = new Point2D.Double(v1.getX()-v2.getX(), v1.getY()-v2.getY());
				double len = normal.distance(0,0);
				normal.setLocation(normal.getY()/len,-normal.getX()/len);
				g2.setColor(Color.green);
				g2.draw(new Line2D.Double(center.getX(), center.getY(), center.getX()+10/cameraZoom*normal.getX(), center.getY()+10/cameraZoom*normal.getY()));
			}
		}
	}
	@Override
	public void mouseClicked(MouseEvent arg0) {
		
	}
	@Override
	public void mouseMoved(MouseEvent event) {
		mousePos = event.getPoint();
		// In Draw mode, previews the next vertex at the cursor once at least one vertex has been
		// placed.
		if (editMode == EditMode.Draw) {
			drawNewPolygon = null;
			if (newPolygon.vertices.size() > 0) {
				drawNewPolygon = new Polygon();
				drawNewPolygon.vertices.addAll(newPolygon.vertices);
				Point2D p = getCameraTransformedPoint(event.getPoint());
				// Shift lines the point up with the last vertex along the axis of larger
				// difference. Example: last (0,0) and cursor (50,8) give (50,0), a horizontal
				// edge.
				if (event.isShiftDown() && newPolygon.vertices.size() > 0) {
					Point2D dx = new Point2D.Double(newPolygon.vertices.get(newPolygon.vertices.size()-1).getX() - p.getX(), newPolygon.vertices.get(newPolygon.vertices.size()-1).getY() - p.getY());
					if (Math.abs(dx.getX()) > Math.abs(dx.getY()))
						p.setLocation(p.getX(), newPolygon.vertices.get(newPolygon.vertices.size()-1).getY());
					else
						p.setLocation(newPolygon.vertices.get(newPolygon.vertices.size()-1).getX(), p.getY());
				}
				// Ctrl does the same against the first vertex, so the closing edge is
				// axis-aligned; it runs after Shift and wins when both are held.
				if (event.isControlDown() && newPolygon.vertices.size() > 0) {
					Point2D dx = new Point2D.Double(newPolygon.vertices.get(0).getX() - p.getX(), newPolygon.vertices.get(0).getY() - p.getY());
					if (Math.abs(dx.getX()) > Math.abs(dx.getY()))
						p.setLocation(p.getX(), newPolygon.vertices.get(0).getY());
					else
						p.setLocation(newPolygon.vertices.get(0).getX(), p.getY());
				}
				drawNewPolygon.vertices.add(p);
				repaint();
			}
		} else if (editMode == EditMode.Object) {
			
		}
	}
	@Override
	public void mouseDragged(MouseEvent event) {
		// Middle-drag pans so the world point under the cursor stays there. Example: at zoom 2,
		// moving 10 px right moves the world point 5 units and cameraX down by 10.
		if (buttonDown == 2) {
			cameraX += (lastMousePos.getX() - getCameraTransformedPoint(event.getPoint()).getX()) * cameraZoom;
			cameraY += (lastMousePos.getY() - getCameraTransformedPoint(event.getPoint()).getY()) * cameraZoom;
			lastMousePos = getCameraTransformedPoint(event.getPoint());
			repaint();
			return;
		}
		if (startDrag != null) {
			endDrag = getCameraTransformedPoint(event.getPoint());
			repaint();
		}
		
		if (editMode == EditMode.Draw) {
			// Moves every selected vertex by the world distance since the last event. The points
			// are shared with the polygons, so the polygons change directly.
			if (startOnVertex != null) {
				Point2D diff = new Point2D.Double(lastMousePos.getX() - getCameraTransformedPoint(event.getPoint()).getX(), lastMousePos.getY() - getCameraTransformedPoint(event.getPoint()).getY());
				for (Point2D p : selectedVertices) {
					p.setLocation(p.getX()-diff.getX(), p.getY()-diff.getY());
					// Shift snaps the moved vertex into line with the next vertex of its own
					// polygon, and Ctrl with the previous one, using the same larger-axis rule as
					// drawing.
					if (event.isShiftDown()) {
						Polygon poly = getPolygon(p);
						int index = poly.vertices.indexOf(p);
						int next = (index+1)%poly.vertices.size();
						Point2D dx = new Point2D.Double(poly.vertices.get(next).getX() - p.getX(), poly.vertices.get(next).getY() - p.getY());
						if (Math.abs(dx.getX()) > Math.abs(dx.getY()))
							p.setLocation(p.getX(), poly.vertices.get(next).getY());
						else
							p.setLocation(poly.vertices.get(next).getX(), p.getY());
					}
					if (event.isControlDown()) {
						Polygon poly = getPolygon(p);
						int index = poly.vertices.indexOf(p);
						int next = (index-1+poly.vertices.size())%poly.vertices.size();
						Point2D dx = new Point2D.Double(poly.vertices.get(next).getX() - p.getX(), poly.vertices.get(next).getY() - p.getY());
						if (Math.abs(dx.getX()) > Math.abs(dx.getY()))
							p.setLocation(p.getX(), poly.vertices.get(next).getY());
						else
							p.setLocation(poly.vertices.get(next).getX(), p.getY());
					}
				}
				repaint();
			}
		} else if (editMode == EditMode.Object) {
			if (startOnObject != null) {
				Point2D diff = new Point2D.Double(lastMousePos.getX() - getCameraTransformedPoint(event.getPoint()).getX(), lastMousePos.getY() - getCameraTransformedPoint(event.getPoint()).getY());
				for (LevelObject o : selectedObjects) {
					// Shift snaps each object position to the nearest multiple of 32 on every move
					// step, e.g. 105 becomes 96.
					if (event.isShiftDown())
						o.position.setLocation(myRound(o.position.getX() - diff.getX(),32), myRound(o.position.getY()-diff.getY(),32));
					else
						o.position.setLocation(o.position.getX() - diff.getX(), o.position.getY()-diff.getY());
				}
				repaint();
			}
		} else if (editMode == EditMode.Decor) {
			// Right-dragging in the palette scrolls in proportion to cursor height; the middle of
			// the panel shows the middle of tileScrollHeight.
			if (event.getX() < 256) {
				if ((event.getModifiers()&InputEvent.BUTTON3_MASK) != 0)
					tileScroll = (int)(tileScrollHeight * ((float)event.getY()/getHeight()));
			} else {
				if (startOnDecor != null) {
					// Left-drag centres the tile on the cursor, because position is the tile's
					// top-left corner.
					if ((event.getModifiers()&InputEvent.BUTTON1_MASK) != 0) {
						startOnDecor.position = getCameraTransformedPoint(event.getPoint());
						startOnDecor.position.setLocation(startOnDecor.position.getX()-startOnDecor.image.getWidth(this)/2f, startOnDecor.position.getY()-startOnDecor.image.getHeight(this)/2f);
					}
					if ((event.getModifiers()&InputEvent.BUTTON3_MASK) != 0) {
						Point2D pos = getCameraTransformedPoint(event.getPoint());
						// Right-drag rotates only after moving more than 5*zoom from the press.
						// The angle changes by vertical motion times zoom, and % keeps it between
						// -359 and 359.
						if (startDrag.distance(pos) > 5*cameraZoom)
							startOnDecor.rotation = ((int)Math.round(startOnDecor.rotation + cameraZoom*(pos.getY()-lastMousePos.getY()))) % 360;
					}
				}
			}
			repaint();
		}
		// Every mode except panning, which returned early, updates the reference point here.
		lastMousePos = getCameraTransformedPoint(event.getPoint());
	}
	@Override
	public void mouseEntered(MouseEvent arg0) {
	}
	@Override
	public void mouseExited(MouseEvent arg0) {
	}
	@Override
	public void mousePressed(MouseEvent event) {
		buttonDown = event.getButton();
		// A middle double-click resets zoom to 1, and the camera is solved from the
		// world-to-screen formula so the clicked world point stays under the cursor.
		if (buttonDown == 2 && event.getClickCount() == 2) {
			Point2D center = getCameraTransformedPoint(event.getPoint());
			cameraZoom = 1;
			cameraX = (center.getX() + (editMode==EditMode.Decor?256:0)) * cameraZoom - event.getX();
			cameraY = center.getY() * cameraZoom - event.getY();
		}
		if (editMode == EditMode.Draw) {
			// A left or right press within 5 screen px (5/zoom world units) of a vertex picks it,
			// and the last match wins. A press on an unselected vertex makes it the only
			// selection; a press on a selected one keeps the group so it drags together. Empty
			// space clears the selection and starts a rubber band.
			if (event.getButton() == MouseEvent.BUTTON1 || event.getButton() == MouseEvent.BUTTON3) {
				startOnVertex = null;
				for (Polygon p : polygons)
					for (Point2D v : p.vertices)
						if (v.distance(getCameraTransformedPoint(event.getPoint())) < 5/cameraZoom)
							startOnVertex = v;
				if (startOnVertex == null) { 
					selectedVertices.clear();
					startDrag = getCameraTransformedPoint(event.getPoint());
					endDrag = startDrag;
				} else {
					if (!selectedVertices.contains(startOnVertex))
						selectedVertices.clear();
					if (selectedVertices.size() == 0)
						 selectedVertices.add(startOnVertex);
				}
			}
			// Middle press never leaves startOnVertex set, so it cannot move vertices. On empty
			// space it starts a click whose release subtracts the new polygon.
			if (event.getButton() == MouseEvent.BUTTON2) {
				startOnVertex = null;
				for (Polygon p : polygons)
					for (Point2D v : p.vertices)
						if (v.distance(getCameraTransformedPoint(event.getPoint())) < 5/cameraZoom)
							startOnVertex = v;
				if (startOnVertex == null) { 
					selectedVertices.clear();
					startDrag = getCameraTransformedPoint(event.getPoint());
					endDrag = startDrag;
				}
				startOnVertex = null;
			}
		} else if (editMode == EditMode.Object) {
			Point2D p = getCameraTransformedPoint(event.getPoint());
			// A double-click opens the dialog for the first object under the cursor. If there is
			// none, it creates a 128x128 "start" object, or copies the copyObject template when
			// one is set. Both maps are copied into new HashMaps so the two objects do not share
			// values.
			if (event.getClickCount() == 2) {
				boolean found = false;
				for (LevelObject o : objects)
					if (o.contains(p)) {
						// The panel is the frame's content pane, so three parents up (layered
						// pane, root pane) is the JFrame.
						new ObjectEditDialog((JFrame)this.getParent().getParent().getParent(), o);
						found = true;
						break;
					}
				if (!found) {
					LevelObject o = new LevelObject("start");
					o.position = p;
					o.size = new Point2D.Double(128,128);
					o.name = "noname";
					if (copyObject != null) {
						o.size = new Point2D.Double(copyObject.size.getX(), copyObject.size.getY());
						o.name = copyObject.name;
						o.floatValues = new HashMap<>(copyObject.floatValues);
						o.stringValues = new HashMap<String, String>(copyObject.stringValues);
						o.type = copyObject.type;
					}
					objects.add(o);
				}
			} else if (event.getButton() == MouseEvent.BUTTON1) {
				// Same selection rules as for vertices: the last object under the cursor wins, and
				// a press on a selected object keeps the whole group.
				startOnObject  = null;
				for (LevelObject o : objects)
					if (o.contains(p))
						startOnObject = o;
				if (startOnObject == null) { 
					selectedObjects.clear();
					startDrag = getCameraTransformedPoint(event.getPoint());
					endDrag = startDrag;
				} else {
					if (!selectedObjects.contains(startOnObject))
						selectedObjects.clear();
					if (selectedObjects.size() == 0)
						 selectedObjects.add(startOnObject);
				}
			}
		} else if (editMode == EditMode.Decor) {
			if (event.getX() >= 256) {
				Point2D p = getCameraTransformedPoint(event.getPoint());
				// Picks the last tile on the active layer under the cursor, which is the one drawn
				// on top.
				for (DecorObject o : decorObjects.get(decorLayer))
					if (o.contains(p)) {
						if (event.getButton() == MouseEvent.BUTTON1) {
							startOnDecor = o;
						} else if (event.getButton() == MouseEvent.BUTTON3) {
							startOnDecor = o;
						}
					}
				startDrag = getCameraTransformedPoint(event.getPoint());
				// endDrag starts as null so mouseReleased can tell a click without a drag from a
				// rotate-drag.
				endDrag = null;
				// Ctrl+left press duplicates the tile and drags the copy, leaving the original in
				// place.
				if (event.isControlDown() && event.getButton() == MouseEvent.BUTTON1 && startOnDecor != null) {
					startOnDecor = new DecorObject(startOnDecor);
					decorObjects.get(decorLayer).add(startOnDecor);
				}
			} else {
				if (event.getButton() == MouseEvent.BUTTON1) {
					// A left press in the palette creates a tile from the band the cursor is in,
					// using the same layout as paintComponent. A press in a 32 px gap finds no
					// image and creates nothing. Otherwise the tile is added at once so the drag
					// can place it.
					startOnDecor = new DecorObject();
					startOnDecor.position = getCameraTransformedPoint(event.getPoint());
					startOnDecor.fliph = false;
					startOnDecor.flipv = false;
					startOnDecor.rotation = 0;
					int y = -tileScroll;
					for (int i=0;i<tiles.size();i++)
						if (tagDb.testTag(tileFilenames.get(i), tags)) {
							if (event.getY() > y && event.getY() < y+tiles.get(i).getHeight(this)) {
								startOnDecor.image = tiles.get(i);
								startOnDecor.filename = tileFilenames.get(i);
							}
							y += tiles.get(i).getHeight(this) + 32;
						}
					if (startOnDecor.image == null) {
						startOnDecor = null;
						return;
					}
					decorObjects.get(decorLayer).add(startOnDecor);
				} else if (event.getButton() == MouseEvent.BUTTON2) {
					// Shift+middle on a palette tile edits that tile's tags. The text is split on
					// spaces, lowercased and empty words dropped; Cancel returns null and keeps
					// the old tags.
					if (event.isShiftDown()) {
						int y = -tileScroll;
						for (int i=0;i<tiles.size();i++)
							if (tagDb.testTag(tileFilenames.get(i), tags)) {
								if (event.getY() > y && event.getY() < y+tiles.get(i).getHeight(this)) {
									List<String> entryTags = tagDb.getTagsForEntry(tileFilenames.get(i).toLowerCase());
									String strTags = "";
									for (String s : entryTags)
										strTags += s + " ";
									strTags = JOptionPane.showInputDialog(this, "Please enter tags for file " + tileFilenames.get(i), strTags.trim());
									if (strTags != null) {
										entryTags.clear();
										for (String s : strTags.split(" "))
											if (!s.trim().toLowerCase().equals(""))
												entryTags.add(s.trim().toLowerCase());
										tagDb.setTagsForEntry(tileFilenames.get(i).toLowerCase(), entryTags);
									}
									break;
								}
								y += tiles.get(i).getHeight(this) + 32;
							}
					} else {
						// A plain middle click edits the palette filter tags. The palette height
						// is then recomputed for the matching tiles, and the scroll is pulled back
						// to at most height minus panel height, never below 0.
						String strTags = "";
						for (String s : tags)
							strTags += s + " ";
						strTags = JOptionPane.showInputDialog(this, "Please enter tags", strTags.trim());
						if (strTags != null) {
							tags.clear();
							for (String s : strTags.split(" "))
								if (!s.trim().toLowerCase().equals(""))
									tags.add(s.trim().toLowerCase());
						}
						int y = 0;
						for (int i=0;i<tiles.size();i++)
							if (tagDb.testTag(tileFilenames.get(i), tags)) {
								y += tiles.get(i).getHeight(this) + 32;
							}
						if (y - getHeight() < tileScroll)
							tileScroll = Math.max(0, y - getHeight());
						tileScrollHeight = y;
					}
				} else if (event.getButton() == MouseEvent.BUTTON3 && event.getClickCount() == 2) {
					// A right double-click cycles the palette background black, white, blue, then
					// back to black.
					decorPanelBackground = colors.get((colors.indexOf(decorPanelBackground) + 1) % colors.size());
				}
			}
		}
		// Every press sets the reference point, so the first drag step measures from here.
		lastMousePos = getCameraTransformedPoint(event.getPoint());
		repaint();
	}
	@Override
	public void mouseReleased(MouseEvent event) {
		if (editMode == EditMode.Draw) {
			// In Draw mode, a release within 5 screen px of the press is a click. On empty space,
			// left adds a vertex with the same Shift/Ctrl alignment as the preview, right merges
			// the new polygon in and middle cuts it out. A click on a vertex selects only that
			// vertex.
			endDrag = getCameraTransformedPoint(event.getPoint());
			if (startDrag != null && startDrag.distance(endDrag) < 5/cameraZoom) {
				Point2D clickVertex = null;
				for (Polygon p : polygons)
					for (Point2D v : p.vertices)
						if (v.distance(endDrag) < 5/cameraZoom)
							clickVertex = v;
				if (clickVertex == null) {
					if (event.getButton() == MouseEvent.BUTTON1){
						Point2D p = getCameraTransformedPoint(event.getPoint());
						if (event.isShiftDown() && newPolygon.vertices.size() > 0) {
							Point2D dx = new Point2D.Double(newPolygon.vertices.get(newPolygon.vertices.size()-1).getX() - p.getX(), newPolygon.vertices.get(newPolygon.vertices.size()-1).getY() - p.getY());
							if (Math.abs(dx.getX()) > Math.abs(dx.getY()))
								p.setLocation(p.getX(), newPolygon.vertices.get(newPolygon.vertices.size()-1).getY());
							else
								p.setLocation(newPolygon.vertices.get(newPolygon.vertices.size()-1).getX(), p.getY());
						}
						if (event.isControlDown() && newPolygon.vertices.size() > 0) {
							Point2D dx = new Point2D.Double(newPolygon.vertices.get(0).getX() - p.getX(), newPolygon.vertices.get(0).getY() - p.getY());
							if (Math.abs(dx.getX()) > Math.abs(dx.getY()))
								p.setLocation(p.getX(), newPolygon.vertices.get(0).getY());
							else
								p.setLocation(newPolygon.vertices.get(0).getX(), p.getY());
						}
						newPolygon.vertices.add(p);
					} else if (event.getButton() == MouseEvent.BUTTON3 || event.getButton() == MouseEvent.BUTTON2) {
						// All polygons go into one Poly, and the union or difference result's
						// inner polygons replace the whole list, so overlapping shapes merge into
						// one.
						Poly combined = new PolyDefault();
						for (Polygon p : polygons)
							combined.add(p.getPoly());
						if (event.getButton() == MouseEvent.BUTTON3)
							combined = combined.union(newPolygon.getPoly());
						else if (event.getButton() == MouseEvent.BUTTON2)
							combined = combined.difference(newPolygon.getPoly());
						polygons = new ArrayList<Polygon>();
						for (int i=0;i<combined.getNumInnerPoly();i++)
							polygons.add(new Polygon(combined.getInnerPoly(i)));
						newPolygon = new Polygon();
						drawNewPolygon = null;
					}
					repaint();
				} else {
					selectedVertices.clear();
					selectedVertices.add(clickVertex);
				}
			} else
			if (startDrag != null && endDrag != null) {
				selectedVertices.clear();
				Rectangle2D r = new Rectangle2D.Double(startDrag.getX(), startDrag.getY(), endDrag.getX() - startDrag.getX(), endDrag.getY() - startDrag.getY());
				for (Polygon p : polygons)
					for (Point2D v : p.vertices)
						if (r.contains(v))
							selectedVertices.add(v);
			}
		} else if (editMode == EditMode.Object) {
			// Selects the objects that LevelObject.contains accepts for the dragged rectangle.
			if (startDrag != null && endDrag != null) {
				selectedObjects.clear();
				Rectangle2D r = new Rectangle2D.Double(startDrag.getX(), startDrag.getY(), endDrag.getX() - startDrag.getX(), endDrag.getY() - startDrag.getY());
				for (LevelObject o : objects)
					if (o.contains(r))
						selectedObjects.add(o);
			}
		} else if (editMode == EditMode.Decor) {
			if (startOnDecor != null) {
				if (event.getX() > 256) {
					// Left release snaps the tile's top-left to the 32 grid, e.g. (45,70) becomes
					// (32,64); with Shift the position is left as it is.
					if (event.getButton() == MouseEvent.BUTTON1) {
						if (event.isShiftDown())
							startOnDecor.position.setLocation(startOnDecor.position.getX(), startOnDecor.position.getY());
						else
							startOnDecor.position.setLocation(myRound(startOnDecor.position.getX(),32), myRound(startOnDecor.position.getY(),32));
					} else if (event.getButton() == MouseEvent.BUTTON3) {
						// A right click without a real drag turns the tile 90 degrees. On a
						// double-click the first click has already turned it, and the second
						// resets it to 0. A right-drag without Shift snaps to the nearest 90, e.g.
						// 130 becomes 90.
						if (endDrag == null || startDrag.distance(endDrag) < 5 * cameraZoom) {
							startOnDecor.rotation = (startOnDecor.rotation + 90) % 360;
							if (event.getClickCount() == 2)
								startOnDecor.rotation = 0;
						} else if (!event.isShiftDown())
							startOnDecor.rotation = (int)myRound(startOnDecor.rotation,90);
					}
				}
			}
			startOnDecor = null;
		}
		// Ends any rubber band in every mode; paintComponent needs both drag points to draw one.
		startDrag = null;
		repaint();
	}
	@Override
	public void mouseWheelMoved(MouseWheelEvent event) {
		// The wheel over the palette scrolls 10 px per unit, with no scrolling above the top.
		if (editMode == EditMode.Decor && event.getX() < 256) {
			tileScroll += 10 * event.getUnitsToScroll();
			if (tileScroll < 0)
				tileScroll = 0;
			repaint();
		} else {
			Point2D center = getCameraTransformedPoint(event.getPoint());
			// Each notch scales the zoom by 1 - rotation*0.1, e.g. x1.1 for -1. The camera is then
			// solved so the world point under the cursor stays fixed. Example: in Draw at zoom 1,
			// world x 100 at screen 300 gives cameraX = 110 - 300 = -190, and (300 - 190)/1.1 =
			// 100.
			cameraZoom *= 1 - event.getPreciseWheelRotation() * 0.1;
			cameraX = (center.getX() + (editMode==EditMode.Decor?256:0)) * cameraZoom - event.getX();
			cameraY = center.getY() * cameraZoom - event.getY();
			repaint();
		}
	}
	class EditModeActionListener implements ActionListener {
		JCheckBoxMenuItem menuItem;
		public EditModeActionListener(JCheckBoxMenuItem menuItem) {
			this.menuItem = menuItem;
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Works as a radio group: only the clicked item stays ticked. A decorative item also
			// sets decorLayer to its position in editModeDecor.
			editModeDraw.setSelected(menuItem == editModeDraw);
			editModeObject.setSelected(menuItem == editModeObject);
			for (JCheckBoxMenuItem item : editModeDecor)
				item.setSelected(menuItem == item);
			if (menuItem == editModeDraw)
				editMode = EditMode.Draw;
			if (menuItem == editModeObject)
				editMode = EditMode.Object;
			int i = 0;
			for (JCheckBoxMenuItem item : editModeDecor) {
				if (menuItem == item) {
					editMode = EditMode.Decor;
					decorLayer = i;
				}
				i++;
			}
			repaint();
		}
	}
	/**
	 * Returns the first polygon whose vertex list holds a point equal to v, or null. Point2D
	 * equality compares coordinates.
	 */
	private Polygon getPolygon(Point2D v) {
		for (Polygon p : polygons)
			if (p.vertices.contains(v))
				return p;
		return null;
	}
	/**
	 * Inverts the paint transform from screen to world coordinates. Example: in Decor mode with
	 * zoom 2 and cameraX 100, screen x 356 gives 456/2 - 256 = -28.
	 */
	private Point2D getCameraTransformedPoint(Point2D p) {
		return new Point2D.Double((p.getX() + cameraX) / cameraZoom - (editMode==EditMode.Decor?256:0), (p.getY() + cameraY) / cameraZoom);
	}
	/**
	 * Rounds to the nearest multiple of gridSize, with halves rounding up: 48 on a 32 grid gives
	 * 64.
	 */
	private static double myRound(double d, int gridSize) {
		return Math.round(d / gridSize) * gridSize;
	}
	/**
	 * Clears the current map and records fileName as the save name before reading, so a failed
	 * read leaves a partly filled or empty map that saves under that name.
	 */
	public void loadMap(String fileName) {
		polygons.clear();
		newPolygon.vertices.clear();
		objects.clear();
		for (List<DecorObject> o : decorObjects)
			o.clear();

		saveFileName = fileName;
		// File layout: polygon count, then per polygon a vertex count and float x,y pairs. Then
		// object count, then per object: type, name, float position, float size, string pairs,
		// float pairs. Then exactly decorLayerCount blocks, each a count of (filename, int x, int
		// y, fliph, flipv, int rotation). saveMap must write the same order.
		try (DataInputStream in = new DataInputStream(new FileInputStream(fileName))) {
			int polygonCount = in.readInt();
			for (int i=0;i<polygonCount;i++) {
				Polygon p = new Polygon();
				int vertexCount = in.readInt();
				for (int i2=0;i2<vertexCount;i2++) {
					float x = in.readFloat();
					float y = in.readFloat();
					p.vertices.add(new Point2D.Double(x,y));
				}
				polygons.add(p);
			}
			int objectCount = in.readInt();
			for (int i=0;i<objectCount;i++) {
				String type = in.readUTF();
				LevelObject o = new LevelObject(type);
				o.name = in.readUTF();
				float x = in.readFloat();
				float y = in.readFloat();
				o.position = new Point2D.Double(x, y);
				float sizeX = in.readFloat();
				float sizeY = in.readFloat();
				o.size = new Point2D.Double(sizeX,sizeY);
				int stringCount = in.readInt();
				for (int i2=0;i2<stringCount;i2++) {
					String key = in.readUTF();
					String value = in.readUTF();
					o.stringValues.put(key, value);
				}
				int floatCount = in.readInt();
				for (int i2=0;i2<floatCount;i2++) {
					String key = in.readUTF();
					float value = in.readFloat();
					o.floatValues.put(key, value);
				}
				objects.add(o);
			}
			for (int i=0;i<decorLayerCount;i++) {
				int decorCount = in.readInt();
				for (int i2=0;i2<decorCount;i2++) {
					String filename = in.readUTF();
					DecorObject o = new DecorObject();
					o.filename = filename;
					o.image = new ImageIcon(imageDir + "/" + filename).getImage();
					// A height of -1 means the image did not load, so the error tile is shown and
					// the stored filename is kept for saving.
					if (o.image.getHeight(null) == -1)
						o.image = errorImage;
					int x = in.readInt();
					int y = in.readInt();
					o.position = new Point2D.Double(x,y);
					o.fliph = in.readBoolean();
					o.flipv = in.readBoolean();
					o.rotation = in.readInt();
					decorObjects.get(i).add(o);
				}
			}
			in.close();
			// overworld.json is read from three levels above the tile directory. An entry whose
			// "map" is a case-insensitive ending of fileName, and strictly shorter, gives the
			// size; the last match wins. Example: "maps/level1.ppl" matches "/x/maps/level1.ppl".
			Value v = Value.fromString(Charset.defaultCharset().decode(ByteBuffer.wrap(Files.readAllBytes(Paths.get(imageDir + "/../../../overworld.json")))).toString());
			mapSizeX = -1;
			mapSizeY = -1;
			for (int i=0;i<v.length();i++) {
				String f = v.get(i).get("map").asString();
				if (!f.equals("") && fileName.length() > f.length() && fileName.substring(fileName.length() - f.length()).toLowerCase().equals(f.toLowerCase())) {
					mapSizeX = v.get(i).get("size").get(0).asInt();
					mapSizeY = v.get(i).get("size").get(1).asInt();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The camera resets after every load, even a failed one.
		cameraX = 0;
		cameraY = 0;
		cameraZoom = 1;
		repaint();
	}
	/**
	 * Writes the layout that loadMap reads. Coordinates go out as floats, and decorative positions
	 * are cut to int, e.g. 45.7 becomes 45.
	 */
	private void saveMap(String fileName) {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName))) {
			out.writeInt(polygons.size());
			for (Polygon p : polygons) {
				out.writeInt(p.vertices.size());
				for (Point2D v : p.vertices) {
					out.writeFloat((float)v.getX());
					out.writeFloat((float)v.getY());
				}
			}
			out.writeInt(objects.size());
			for (LevelObject o : objects) {
				out.writeUTF(o.type);
				out.writeUTF(o.name);
				out.writeFloat((float)o.position.getX());
				out.writeFloat((float)o.position.getY());
				
				out.writeFloat((float)o.size.getX());
				out.writeFloat((float)o.size.getY());
				out.writeInt(o.stringValues.size());
				for (String key : o.stringValues.keySet()) {
					out.writeUTF(key);
					out.writeUTF(o.stringValues.get(key));
				}
				out.writeInt(o.floatValues.size());
				for (String key : o.floatValues.keySet()) {
					out.writeUTF(key);
					out.writeFloat(o.floatValues.get(key));
				}
			}
			for (List<DecorObject> layer : decorObjects) {
				out.writeInt(layer.size());
				for (DecorObject o : layer) {
					out.writeUTF(o.filename);
					out.writeInt((int)o.position.getX());
					out.writeInt((int)o.position.getY());
					out.writeBoolean(o.fliph);
					out.writeBoolean(o.flipv);
					out.writeInt(o.rotation);
				}
			}
			out.flush();
			out.close();
			// crop to size
			float minx = 9999999, miny = 9999999, maxx = -9999999, maxy = -9999999;
			int decorCount = 0;
			for (List<DecorObject> layer : decorObjects) {
				for (DecorObject o : layer) {
					minx = Math.min(minx, (float)o.position.getX());
					miny = Math.min(miny, (float)o.position.getY());
					maxx = Math.max(maxx, (float)o.position.getX()+o.image.getWidth(null));
					maxy = Math.max(maxy, (float)o.position.getY()+o.image.getHeight(null));
					decorCount++;
				}
			}
			// The preview always starts at world origin, so only maxx and maxy set its size.
			minx = miny = 0;
			if (decorCount > 0) {
				// The preview is drawn at 1/16 scale with every layer opaque; a maxx of 3200 gives
				// 200 px. It is written next to the map, e.g. level.ppl.png.
				float scale = 1/16f;
				int imageWidth = (int)((maxx-minx)*scale), imageHeight=(int)((maxy-miny)*scale);
				BufferedImage img = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g2 = img.createGraphics();
				AffineTransform tx = new AffineTransform();
				tx.scale(scale, scale);
				tx.translate(-minx, -miny);
				g2.setTransform(tx);
				for (List<DecorObject> objects : decorObjects) {
					g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER));
					for (DecorObject o : objects) {
						AffineTransform ltx = new AffineTransform();
						ltx.translate(o.position.getX(), o.position.getY());
						if (o.fliph) {
							ltx.translate(o.image.getWidth(this)/2, 0);
							ltx.scale(-1,1);
							ltx.translate(-o.image.getWidth(this)/2, 0);
						}
						if (o.flipv) {
							ltx.translate(0, o.image.getHeight(this)/2);
							ltx.scale(1,-1);
							ltx.translate(0, -o.image.getHeight(this)/2);
						}
						ltx.rotate(Math.toRadians(o.rotation), o.image.getWidth(this)/2, o.image.getHeight(this)/2);
						g2.drawImage(o.image, ltx, this);
					}
				}
				img.flush();
				ImageIO.write(img, "png", new File(fileName.trim() + ".png"));
			}
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(this, "Could not save " + fileName + ": " + e1);
		}
		repaint();
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
	}
	@Override
	public void windowClosed(WindowEvent arg0) {
	}
	@Override
	public void windowClosing(WindowEvent arg0) {
		// Always autosaves to tmp.ppl, which the constructor reloads at start-up. It then offers
		// to save under the current name. This listener runs before the frame's EXIT_ON_CLOSE
		// handling.
		saveMap("tmp.ppl");
		if (!saveFileName.equals(""))
			if (JOptionPane.showConfirmDialog(this, "Do you want to save under the old filename?") == JOptionPane.YES_OPTION)
				saveMap(saveFileName);
	}
	@Override
	public void windowDeactivated(WindowEvent arg0) {
	}
	@Override
	public void windowDeiconified(WindowEvent arg0) {
	}
	@Override
	public void windowIconified(WindowEvent arg0) {
	}
	@Override
	public void windowOpened(WindowEvent arg0) {
	}
	@Override
	public void keyPressed(KeyEvent arg0) {
	}
	@Override
	public void keyReleased(KeyEvent arg0) {
	}
	@Override
	public void keyTyped(KeyEvent event) {
		// Character 127 is Delete. In Draw mode it removes the selected vertices from all
		// polygons, then drops polygons left with two or fewer; i-- keeps the loop from skipping
		// the next polygon after a removal.
		if (event.getKeyChar() == 127) {
			if (editMode == EditMode.Draw) {
				for (Point2D point : selectedVertices)
					for (Polygon polygon : polygons)
						polygon.vertices.remove(point);
				for (int i=0;i<polygons.size();i++)
					if (polygons.get(i).vertices.size() <= 2) {
						polygons.remove(i);
						i--;
					}
			} else if (editMode == EditMode.Object) {
				for (LevelObject o : selectedObjects) {
					// Deleting the template object also clears copyObject, so later double-clicks
					// create the default object.
					if (o == copyObject)
						copyObject = null;
					objects.remove(o);
				}
				selectedObjects.clear();
			} else if (editMode == EditMode.Decor) {
				// Removes the last tile on the active layer whose unrotated bounds contain the
				// cursor, which is the one drawn on top.
				Point2D p = getCameraTransformedPoint(mousePos);
				DecorObject toRemove = null;
				for (DecorObject o : decorObjects.get(decorLayer))
					if (p.getX() > o.position.getX() &&
							p.getY() > o.position.getY() &&
							p.getX() < o.position.getX() + o.image.getWidth(this) &&
							p.getY() < o.position.getY() + o.image.getHeight(this))
						toRemove = o;
				if (toRemove != null)
					decorObjects.get(decorLayer).remove(toRemove);
			}

			repaint();
		}
		// Character 27 is Escape; it throws away the polygon being drawn.
		if (event.getKeyChar() == 27) {
			newPolygon.vertices.clear();
			drawNewPolygon = null;
			repaint();
		}
		if (event.getKeyChar() == 'c' || event.getKeyChar() == 'C') {
			System.out.println("Copying");
			// Keeps a reference, not a copy, so edits made to that object later show up in the
			// next objects created from it.
			if (editMode == EditMode.Object)
				if (selectedObjects.size() > 0)
					copyObject = selectedObjects.get(0);
		}
		if (event.getKeyChar() == 'r' || event.getKeyChar() == 'R') {
			System.out.println("Randomizing");
			// Gives the first tile under the cursor on the active layer random flips, a rotation
			// of 0, 90, 180 or 270, and a random tile tagged "random". The chosen entry must equal
			// a loaded file name exactly, because tileFilenames.indexOf looks it up.
			if (editMode == EditMode.Decor)
				for (DecorObject o : decorObjects.get(decorLayer))
					if (o.contains(getCameraTransformedPoint(mousePos))) {
						o.fliph = rand.nextBoolean();
						o.flipv = rand.nextBoolean();
						o.rotation = rand.nextInt(4)*90;
						List<String> randomEntries = tagDb.getEntriesWithTag("random");
						String tile = randomEntries.get(rand.nextInt(randomEntries.size()));
						o.filename = tile;
						o.image = tiles.get(tileFilenames.indexOf(tile));
						repaint();
						break;
					}
		}
		if (event.getKeyChar() == 'l' || event.getKeyChar() == 'L') {
			showAllLayers = !showAllLayers;
			repaint();
		}
		// H or V flips the first tile on the active layer whose unrotated bounds contain the
		// cursor; this works in any edit mode.
		if (event.getKeyChar() == 'h' || event.getKeyChar() == 'H' || event.getKeyChar() == 'v' || event.getKeyChar() == 'V') {
			Point2D p = getCameraTransformedPoint(mousePos);
			for (DecorObject o : decorObjects.get(decorLayer))
				if (p.getX() > o.position.getX() &&
						p.getY() > o.position.getY() &&
						p.getX() < o.position.getX() + o.image.getWidth(this) &&
						p.getY() < o.position.getY() + o.image.getHeight(this)) {
					if (event.getKeyChar() == 'h' || event.getKeyChar() == 'H')
						o.fliph = !o.fliph;
					else
						o.flipv = !o.flipv;
					break;
				}
			repaint();
		}
	}
}
