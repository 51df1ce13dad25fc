/*
 * Edits an overworld layout made of rectangular areas, each tied to a level map name and an
 * optional PNG preview, stored in overworld.json. The constructor reads the file into areas; the
 * panel draws them under a pan-and-zoom camera, and its mouse handlers move, resize, create,
 * rename or open areas while Delete removes one. Area values are in units a quarter of the drawn
 * world units, hence the factor 4 throughout. Release, creation, rename and delete rewrite the
 * whole file through save(). Hit tests invert the camera built in the last paint, so they depend
 * on a paint having happened.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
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
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import json.ArrayValue;
import json.IntValue;
import json.ObjectValue;
import json.StringValue;
import json.Value;

public class OverworldEditWindow extends JDialog implements KeyListener{
	PewPewEdit editor;

	public OverworldEditWindow(JFrame frame, PewPewEdit editor) {
		super(frame, "OverworldEditor");
		this.editor = editor;
		
		try {
			// The file sits three directories above imageDir and is decoded with the platform
			// charset; it must be an array of objects with pos [x, y], size [w, h] and map. On an
			// IOException areas stays empty and the editor starts blank.
			Value j = Value.fromString(Charset.defaultCharset().decode(ByteBuffer.wrap(Files.readAllBytes(Paths.get(PewPewEdit.imageDir + "/../../../" + "overworld.json")))).toString());
			for(int i = 0; i < j.length(); i++) {
				Area a = new Area();
				a.x = j.get(i).get("pos").get(0).asInt();
				a.y = j.get(i).get("pos").get(1).asInt();
				a.width = j.get(i).get("size").get(0).asInt();
				a.height = j.get(i).get("size").get(1).asInt();
				a.mapfile = j.get(i).get("map").asString();
				a.image = null;
				areas.add(a);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// With no owner frame the dialog runs on its own, so closing it saves and then ends the
		// whole JVM.
		if(frame == null) {
			this.addWindowListener(new WindowListener() {
				
				@Override
				public void windowOpened(WindowEvent e) {}
				@Override
				public void windowIconified(WindowEvent e) {}
				@Override
				public void windowDeiconified(WindowEvent e) {}
				@Override
				public void windowDeactivated(WindowEvent e) {}
				@Override
				public void windowClosing(WindowEvent e) {
					save();
					System.exit(0);						
				}
				@Override
				public void windowClosed(WindowEvent e) {}
				@Override
				public void windowActivated(WindowEvent e) {}
			});
		}
		
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(1280, 720);
		setResizable(true);
		this.addKeyListener(this);
		
		// Keeps this dialog usable while other modal dialogs of the application are open.
		this.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		this.setLocationRelativeTo(frame);
		
		setContentPane(new OverworldEditPanel());
		
		setVisible(true);
	}
	
	class OverworldEditPanel extends JPanel implements MouseMotionListener,MouseListener, MouseWheelListener{

		public OverworldEditPanel() {
			this.setBackground(Color.black);
			this.addMouseMotionListener(this);
			this.addMouseListener(this);
			this.addMouseWheelListener(this);
		}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			AffineTransform backupTransform = g2d.getTransform();
			
			// The camera maps world to screen as screen = size/2 - camera + zoom * world, so world
			// (128, 0) at zoom 2 in a 1280-wide panel with camerax 0 lands at x 896; zoom keeps
			// the world origin fixed on screen.
			camera.setToIdentity();
			camera.translate(getWidth()/2, getHeight()/2);
			camera.translate(-camerax, -cameray);
			camera.scale(cameraZoom, cameraZoom);
			g2d.setTransform(camera);
			
			g2d.setColor(new Color(64, 64, 64));
			// Grid lines every 128 world units over a span snapped to 128 and wider than the
			// visible range, so no edge is left blank.
			for(float x = myRound(((camerax - getWidth()) / cameraZoom), 128); x < myRound((camerax + getWidth()) / cameraZoom,128); x += 128) {
				g2d.draw(new Line2D.Double(x, ((cameray - getHeight()) / cameraZoom), x, (cameray + getHeight()) / cameraZoom));
			}
			for(float y = myRound(((cameray - getHeight()) / cameraZoom),128); y < myRound((cameray + getHeight()) / cameraZoom,128) ; y += 128) {
				g2d.draw(new Line2D.Double((camerax - getWidth()) / cameraZoom, y, (camerax + getWidth()) / cameraZoom, y));
			}
			
			
			for(Area a : areas) {
				g2d.setColor(new Color(255, 255, 255, 64));
				// Multiplying by 4 turns area units into world units: x 16 with width 64 spans 64
				// to 320.
				g2d.fill(new Rectangle2D.Double(a.x * 4, a.y * 4,a.width * 4, a.height * 4));
				g2d.setColor(new Color(255, 255, 255));
				g2d.draw(new Rectangle2D.Double(a.x * 4, a.y * 4,a.width * 4, a.height * 4));
				if(a.mapfile == null) a.mapfile = "";
				if(a.image == null) {
					// A failed read caches the 1x1 emptyImage so the file is not retried on every
					// paint; setting image to null forces a reload.
					try {a.image = ImageIO.read(new File(PewPewEdit.imageDir + "/../../../" + "levels/" + a.mapfile + ".png"));} catch (IOException e) {a.image = emptyImage; /* No map yet */}
				}
				// The preview is drawn at its own pixel size, not scaled to the area.
				if(a.image != null) g2d.drawImage(a.image, (int)(a.x * 4), (int)(a.y * 4), null);
				g2d.drawString(a.mapfile, a.x*4 + 2, a.y*4 + 14);
			}
			
			// Red and green marks show the x and y axes at the world origin.
			g2d.setColor(new Color(255, 0, 0));
			g2d.draw(new Line2D.Double(0, 0, 128, 0));
			g2d.setColor(new Color(0, 255, 0));
			g2d.draw(new Line2D.Double(0, 0, 0, 128));
			
			
			g2d.setTransform(backupTransform);		
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			// camerax is in screen pixels, so a middle drag pans one to one with the cursor at any
			// zoom.
			if((e.getModifiers() & MouseEvent.BUTTON2_MASK) != 0) {
				camerax -= e.getX() - oldPoint.getX();
				cameray -= e.getY() - oldPoint.getY();
			}
			if((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
				if(dragArea != null) {
					Point2D mouseCursor = getMouseCursor(e.getPoint());
					Point2D oldMouseCursor = getMouseCursor(oldPoint);
					// The screen delta is turned into world units, then into area units; oldPoint
					// is reset below, so each event adds only its own step.
					dragArea.x += (mouseCursor.getX() - oldMouseCursor.getX()) / 4;
					dragArea.y += (mouseCursor.getY() - oldMouseCursor.getY()) / 4;
				}
			}
			
			if((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
				if(dragArea != null) {
					Point2D mouseCursor = getMouseCursor(e.getPoint());
					Point2D oldMouseCursor = getMouseCursor(oldPoint);
					// A right drag changes size the same way the left drag changes position.
					dragArea.width += (mouseCursor.getX() - oldMouseCursor.getX()) / 4;
					dragArea.height += (mouseCursor.getY() - oldMouseCursor.getY()) / 4;
				}
			}
			
			oldPoint = e.getPoint();			
			this.repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			oldPoint = e.getPoint();
		}

		@Override
		public void mouseClicked(MouseEvent e) {}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {
			// The first area in list order whose interior holds the cursor wins; dragArea is
			// shared with mouseDragged and mouseReleased.
			dragArea = null;
			Point2D cursor = getMouseCursor(e.getPoint());
			for (Area a : areas) {
				if(a.contains(cursor)) {
					dragArea = a;
					break;
				}
			}
			if(e.getClickCount() == 2) {
				if(dragArea != null) {
					if(e.getButton() == MouseEvent.BUTTON1) {
						// The release of this double click reaches mouseReleased while the dialog
						// shows, and clears dragArea.
						Area area = dragArea;
						// The dialog is modal and returns null on cancel, which keeps the old
						// name, though the file is still saved.
						String s = JOptionPane.showInputDialog("Please enter filename", area.mapfile);
						if(s != null) {
							area.mapfile = s;
							area.image = null;
						}
						save();
						e.consume();
						this.repaint();
						return;
					}
					
					// A double click with any button but the left one opens that area's level in
					// the editor and closes this window.
					editor.loadMap(PewPewEdit.imageDir + "/../../../" + "levels/" + dragArea.mapfile);
					dispose();
				}else {
					// Double clicking empty space makes a 64 by 64 area, 256 world units square,
					// with its top left corner at the cursor.
					dragArea = new Area();
					dragArea.x = (float)(cursor.getX()) / 4;
					dragArea.y = (float)(cursor.getY()) / 4;
					dragArea.width = 64;
					dragArea.height =64;
					dragArea.mapfile = "";
					areas.add(dragArea);
					save();
					this.repaint();
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if(dragArea != null) {
				// Snaps to multiples of 16 area units, 64 world units: x 23.4 gives 23.4 / 16 =
				// 1.46, rounded to 1, so 16.
				dragArea.x = myRound(dragArea.x, 16);
				dragArea.y = myRound(dragArea.y, 16);
				dragArea.width = myRound(dragArea.width, 16);
				dragArea.height = myRound(dragArea.height, 16);
				save();
				this.repaint();
			}
			dragArea = null;
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Each notch forward multiplies zoom by 0.9 and each notch back by 1.1.
			cameraZoom *= 1.0 - (e.getPreciseWheelRotation() * 0.1);
			this.repaint();
		}
		
	}
	
	/**
	 * Undoes the camera of the last paint to give world coordinates; a non-invertible camera, as
	 * at zoom 0, gives null.
	 */
	private Point2D getMouseCursor(Point point) {
		try {
			return camera.inverseTransform(point, null);
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		return null;
	}

	ArrayList<Area> areas = new ArrayList<>();
	AffineTransform camera = new AffineTransform();
	/**
	 * camerax and cameray are screen-pixel offsets; oldPoint holds the last mouse position in
	 * panel coordinates.
	 */
	float camerax = 0, cameray = 0, cameraZoom = 1;
	Area dragArea = null;
	Point oldPoint;
	BufferedImage emptyImage = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
	
	float myRound(float val, float rounding) {
		// Rounds to the nearest multiple, halves upward: myRound(-200, 128) is -1.5625 rounded to
		// -2, so -256.
		return Math.round(val / rounding) * rounding;
	}
	
	class Area{
		public float x, y;
		public float width, height;
		public String mapfile = "level1.ppl";
		public Image image = null;
		
		public boolean contains(Point2D p) {
			// The point is divided by 4 to compare in area units; strict bounds leave edges out
			// and a negative size never matches.
			if(	p.getX() / 4 > x &&
				p.getX() / 4 < x + width &&
				p.getY() / 4 > y &&
				p.getY() / 4 < y + height) return true;
			return false;
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Compares the typed character with the DEL code, using the last mouse position as the
		// cursor.
		if(e.getKeyChar() == KeyEvent.VK_DELETE) {
			//Delete the area under the cursor
			Point2D cursor = getMouseCursor(oldPoint);
			for (Area a : areas) {
				if(a.contains(cursor)) {
					areas.remove(a);
					save();
					repaint();
					// Leaving the loop at once is required, because the for-each iterator would
					// throw after the list is changed.
					break;
				}
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0) {}
	@Override
	public void keyTyped(KeyEvent arg0) {}

	void save() {
		Value j = new ArrayValue();
		for (Area a : areas) {
			Value area = new ObjectValue();
			area.set("pos", new ArrayValue());
			// Casts truncate toward zero, so fractions are lost; after the snap on release the
			// values are already whole.
			area.get("pos").append(new IntValue((int)a.x));
			area.get("pos").append(new IntValue((int)a.y));
			area.set("size", new ArrayValue());
			area.get("size").append(new IntValue((int)a.width));
			area.get("size").append(new IntValue((int)a.height));
			area.set("map", new StringValue(a.mapfile));
			j.append(area);
		}
		
		try {
			// PrintWriter replaces the file; if it cannot be opened the trace is printed and the
			// old file stays.
			PrintWriter w = new PrintWriter(PewPewEdit.imageDir + "/../../../" + "overworld.json");
			w.print(j);
			w.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
	}
}
