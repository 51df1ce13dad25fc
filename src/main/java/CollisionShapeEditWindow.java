/*
 * Lets the user build a collision shape out of triangles drawn over a PNG texture, and stores it
 * next to the texture in a binary file whose name is the image path plus ".col". The constructor
 * asks for the image when given a parent frame and creates the Open and Save menu items. It then
 * builds the editor panel, which wires those items to its load and save methods and loads any
 * existing shape. The window's vertices and polygons lists are shared state: the panel replaces
 * them on reload, edits them through mouse and key events, and reads them when painting and
 * saving.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class CollisionShapeEditWindow extends JDialog{

	private static final long serialVersionUID = 7284160449106013679L;
	private String filename;
	/**
	 * Every vertex in panel-centre coordinates; triangles refer to these same point objects.
	 */
	public ArrayList<Point2D> vertices = new ArrayList<Point2D>();
	/**
	 * Each inner list is one finished triangle of three points taken from vertices.
	 */
	public ArrayList<ArrayList<Point2D>> polygons = new ArrayList<ArrayList<Point2D>>();
	static JButton addButton;
	static JButton deleteButton;
	static JButton renameButton;
	/**
	 * Last mouse position in centre-relative coordinates; it stays null until the first mouse
	 * event, which keeps Delete inactive until then.
	 */
	Point2D mousePos;
	/**
	 * Created here before the editor panel, because the panel's constructor attaches its listeners
	 * to these items.
	 */
	JMenuItem open;
	JMenuItem save;
	public CollisionShapeEditWindow(JFrame windowPar){
		super(windowPar,"Polygon Editor");
		if(windowPar != null){
				// Choose an image
				JFileChooser chooser = new JFileChooser(PewPewEdit.imageDir+"/../objects/crapdrop.png");
				// Accepts directories, and files whose text from the last dot on is exactly
				// ".png", so the check is case-sensitive.
				chooser.setFileFilter(new FileFilter(){
					public String getDescription(){
						return "Textures";
					}
					public boolean accept(File f) {
						if (f.isDirectory()) {return true;}
						if(f.getName().lastIndexOf(".") == -1){return false;}
						 String ext = f.getName().substring(f.getName().lastIndexOf("."));
				        if (ext.equals(".png")) {
				            return true;
				        } else {
				            return false;
				        }}});
				int returnVal = chooser.showOpenDialog(windowPar);
				// Returning right after dispose means no panel or menu is ever built for a
				// cancelled choice.
				if(returnVal != JFileChooser.APPROVE_OPTION) {
					//Cancel if any other option than approve is chosen.
					this.dispose();
					return;
				}
				//Open the chosen file.
				filename = chooser.getSelectedFile().getAbsolutePath();
		}
		// Without a parent, closing this window ends the whole program.
		if(windowPar == null){
			addWindowListener(new WindowListener(){
				public void windowOpened(WindowEvent e) {}
				public void windowIconified(WindowEvent e) {}
				public void windowDeiconified(WindowEvent e) {}
				public void windowDeactivated(WindowEvent e) {}
				public void windowClosing(WindowEvent e) {System.exit(0);}
				public void windowClosed(WindowEvent e) {}
				public void windowActivated(WindowEvent e) {}
			});
		}
		setSize(1200,600);
		setResizable(true);
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setLocationRelativeTo(windowPar);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(open = new JMenuItem("Open"));
		menuBar.add(save = new JMenuItem("Save"));
		setJMenuBar(menuBar);
		// Built only after filename, open and save are set, because its constructor reads all
		// three.
		CollisionShapeEditor edit = new CollisionShapeEditor();
		// Registered with the global focus manager, so Delete reaches the editor whichever of
		// this window's components has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(edit);
		// Closing disposes the window, which removes the dispatcher again.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(edit);
			}
		});
		setContentPane(edit);
		setVisible(true);
	}


	class CollisionShapeEditor extends JPanel implements MouseMotionListener,MouseListener, KeyEventDispatcher{
		private static final long serialVersionUID = 6813806957148202662L;
		/**
		 * Vertices picked so far for the triangle under construction, holding 0 to 2 points
		 * between clicks.
		 */
		ArrayList<Point2D> currentPolygon = new ArrayList<Point2D>();
		Image backImage;

		public CollisionShapeEditor(){
			addMouseListener(this);
			addMouseMotionListener(this);
			setBackground(Color.black);
			backImage = new ImageIcon(filename).getImage();
			open.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					reOpen();
				}
			});
			save.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});
			// Loads any existing shape as soon as the panel exists.
			reOpen();
		}
		/**
		 * Format: int vertex count, then float x and y per vertex, then int triangle count, then
		 * three int vertex indices per triangle. Both lists and the unfinished triangle are replaced
		 * first, so a missing file leaves the editor empty; a file that ends early is reported.
		 * Triangles hold the same Point2D objects as vertices, so dragging a vertex moves every
		 * triangle that uses it.
		 */
		void reOpen(){
			// Fresh lists replace the old ones before reading, so nothing from an earlier load
			// survives.
			vertices = new ArrayList<Point2D>();
			polygons = new ArrayList<ArrayList<Point2D>>();
			currentPolygon = new ArrayList<Point2D>();
			try (DataInputStream in = new DataInputStream(new FileInputStream(filename+".col"))) {
				int count = in.readInt();
				for(int i = 0;i <count;i++){
					float x = in.readFloat();
					float y = in.readFloat();
					vertices.add(new Point2D.Double(x,y));
				}
				count = in.readInt();
				for(int i = 0;i <count;i++){
					ArrayList<Point2D> triangle = new ArrayList<Point2D>();
					for(int ii = 0;ii <3;ii++)
						triangle.add(vertices.get(in.readInt()));
					polygons.add(triangle);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, "Could not read " + filename + ".col: " + e);
			}
			repaint();
		}
		void save(){
			// Writes the same layout reOpen reads; coordinates are narrowed from double to float.
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(filename+".col"))) {
				out.writeInt(vertices.size());
				for(Point2D v:vertices){
					out.writeFloat((float) v.getX());
					out.writeFloat((float) v.getY());
				}
				out.writeInt(polygons.size());
				for(ArrayList<Point2D> p:polygons)
					for(int i = 0;i < 3;i++)
						out.writeInt(vertices.indexOf(p.get(i)));
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, "Could not save " + filename + ".col: " + e);
			}
			repaint();
		}


		/**
		 * Puts the origin at the panel centre, the same origin getTranslatedPoint uses, so stored
		 * vertices and mouse positions share one coordinate system.
		 */
		public void paintComponent(Graphics g){
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D)g;
			AffineTransform orig = g2.getTransform();
			AffineTransform tx = new AffineTransform(orig);
			tx.translate(getWidth()/2, getHeight()/2);
			g2.setTransform(tx);
			// Centres the image on the origin; a 64 by 32 image is drawn from (-32,-16).
			g2.drawImage(backImage, backImage.getWidth(this)/-2,backImage.getHeight(this)/-2,this);
			g2.setColor(Color.darkGray);
			// Grid of 512 by 512 units: minor lines every 32 units (17 each way), then major lines
			// every 128 (5 each way), then the two axes in a thicker stroke.
			for(int i = -256; i <= 256;i+=32){
				g2.draw(new Line2D.Double(-256,i,256,i));
				g2.draw(new Line2D.Double(i,-256,i,256));
			}
			g2.setColor(Color.gray);
			for(int i = -256; i <= 256;i+=128){
				g2.draw(new Line2D.Double(-256,i,256,i));
				g2.draw(new Line2D.Double(i,-256,i,256));
			}
			g2.setColor(Color.white);
			g2.setStroke(new BasicStroke(2.0f));
			g2.draw(new Line2D.Double(0,-256,0,256));
			g2.draw(new Line2D.Double(-256,0,256,0));
			g2.setStroke(new BasicStroke(1.0f));
			g2.setColor(Color.red);
			for(Point2D point:vertices){
				// 10 by 10 square centred on the vertex, matching the 5-unit pick radius used by
				// the mouse and Delete handlers.
				g2.draw(new Rectangle2D.Double(point.getX()-5.0, point.getY()-5.0, 10.0, 10.0));
			}
			g2.setColor(Color.green);
			for(ArrayList<Point2D> polygon:polygons)
				for(int i = 0;i<polygon.size();i++){
					// Wraps the last edge back to the first point; for a triangle it draws edges
					// 0-1, 1-2 and 2-0.
					int ii = (i+1)%polygon.size();
					g2.draw(new Line2D.Double(polygon.get(i).getX(),polygon.get(i).getY(),
							polygon.get(ii).getX(),polygon.get(ii).getY()));
				}
			g2.setTransform(orig);
		}
		//Converts a panel point to coordinates relative to the panel centre
		private Point2D getTranslatedPoint(Point p){
			return new Point2D.Double(p.x-getWidth()/2,p.y-getHeight()/2);
		}
		/**
		 * Rounds to the nearest multiple of factor: with factor 32, 47 gives 47/32 = 1.47, which
		 * rounds to 1 and yields 32, while 50 gives 1.56, which rounds to 2 and yields 64.
		 */
		private double myRound(double value, int factor){
			return Math.round(value/factor) * factor;
		}
		/**
		 * Vertex moved between press and release; null when no drag is in progress.
		 */
		private Point2D draggingPoint;

		@Override
		public void mouseClicked(MouseEvent e) {}
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {
			mousePos = getTranslatedPoint(e.getPoint());
			if(e.getButton() == MouseEvent.BUTTON1){
				// Linear search for the nearest vertex; the strict comparison keeps the earlier
				// vertex on ties.
				Point2D closest = null;
				if(!vertices.isEmpty())
					closest = vertices.get(0);
				for(Point2D other:vertices){
					if(closest.distance(mousePos)>other.distance(mousePos))
						closest = other;
				}
				draggingPoint = null;
				// A press within 5 units grabs that vertex. Otherwise the press point itself
				// becomes a new vertex and is dragged; later events assign new objects to
				// mousePos, so that vertex is not changed through it.
				if(closest != null && closest.distance(mousePos)<=5){
					draggingPoint = closest;
				} else {
					vertices.add(mousePos);
					draggingPoint = mousePos;
				}
			}
			// Right button adds the nearest vertex to the pending triangle with no distance limit,
			// so the same vertex can be picked more than once.
			if(e.getButton() == MouseEvent.BUTTON3 && !vertices.isEmpty()){
				Point2D closest = vertices.get(0);
				for(Point2D other:vertices){
					if(closest.distance(mousePos)>other.distance(mousePos))
						closest = other;
				}
				currentPolygon.add(closest);
				// The third pick completes the triangle; a new list is started so the stored
				// triangle is not touched by later picks.
				if(currentPolygon.size()==3){
					polygons.add(currentPolygon);
					currentPolygon = new ArrayList<Point2D>();
				}
			}
			repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			mousePos = getTranslatedPoint(e.getPoint());
			if(draggingPoint != null){
				draggingPoint.setLocation(mousePos.getX(),mousePos.getY());
				// Snapping to the 32-unit grid happens only on release with Shift held, so the
				// point follows the mouse freely while dragging.
				if(e.isShiftDown()){
					draggingPoint.setLocation(myRound(draggingPoint.getX(),32),myRound(draggingPoint.getY(),32));
				}
				repaint();
			}
			draggingPoint = null;
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			mousePos = getTranslatedPoint(e.getPoint());
			if(draggingPoint != null){
				draggingPoint.setLocation(mousePos.getX(),mousePos.getY());
				repaint();
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Kept current so Delete acts on the vertex under the cursor.
			mousePos = getTranslatedPoint(e.getPoint());
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Key char 127 is Delete, taken only when typed into this window once the mouse has
			// been over its panel. It removes the vertex within 5 units of the last mouse position
			// and every triangle that uses it. Returning true consumes the event.
			if(e.getKeyChar() == 127 && mousePos != null && SwingUtilities.getRoot(e.getComponent()) == CollisionShapeEditWindow.this){
				Point2D closest = null;
				if(!vertices.isEmpty())
					closest = vertices.get(0);
				for(Point2D other:vertices){
					if(closest.distance(mousePos)>other.distance(mousePos))
						closest = other;
				}
				draggingPoint = null;
				if(closest != null && closest.distance(mousePos)<=5){
					// Removes through the iterator so the list can shrink during the loop.
					for(Iterator<ArrayList<Point2D>> it = polygons.iterator();it.hasNext();){
						ArrayList<Point2D> p =  it.next();
						if(p.contains(closest))
							it.remove();
					}
					// Drops the pending triangle when it holds the deleted vertex, so it cannot be
					// completed with a point that is no longer in vertices.
					if(currentPolygon.contains(closest))
						currentPolygon.clear();
					vertices.remove(closest);
				}
				repaint();
				return true;
			}
			// Other keys are passed on for normal delivery.
			return false;
		}
	}
}
