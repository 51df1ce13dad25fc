/*
 * A typed, named rectangle in a level, with free-form string and float properties, that can draw
 * itself and answer hit tests. draw reloads the texture only when the "texture" property changes,
 * rotates by the "angle" property about the box centre, and scales the image to fill the box. It
 * then overlays a translucent box and labels it with type and name.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class LevelObject {
	public String name;
	public String type;
	public Point2D position;
	public Point2D size;
	public HashMap<String, String> stringValues = new HashMap<String, String>();
	public HashMap<String, Float> floatValues = new HashMap<String, Float>();
	Image image = null;
	/**
	 * File name of the loaded image; comparing it with the texture property avoids reloading the
	 * image on every draw.
	 */
	String imageFile = "";
	LevelObject(String type, Point2D position, Point2D size,Image image) {
		this.type = type;
		this.position = position;
		this.size = size;
	}
	LevelObject(String type) {
		this.type = type;
	}
	public void draw(Graphics2D g,double scroll, boolean selected){
		if(stringValues.containsKey("texture")){
			if(!stringValues.get("texture").equals(imageFile)){
				image = new ImageIcon(PewPewEdit.imageDir+"/../objects/"+stringValues.get("texture")).getImage();
			}
			// A negative width means the image failed to load, so it is dropped and not drawn.
			if(image != null && image.getWidth(null) < 0) image = null;
			imageFile = stringValues.get("texture");
		}
		if(image != null){
			AffineTransform tx = new AffineTransform();
			if(floatValues.containsKey("angle"))
			tx.rotate(Math.toRadians(-floatValues.get("angle")), position.getX() + size.getX()/2.0, position.getY() + size.getY()/2.0);
			tx.translate(position.getX(), position.getY());
			// Stretches the image to the box; a 64-pixel-wide image in a 128-wide box is scaled by
			// 2.
			tx.scale(size.getX()/image.getWidth(null), size.getY()/image.getHeight(null));
			g.drawImage(image, tx, null);
		}
		// A zero blue component tints the box yellow when selected; otherwise it is white, filled
		// at 0.2 alpha.
		g.setColor(new Color(1.0f,1.0f,(selected?0.0f:1.0f),0.2f));
		g.fill(new Rectangle2D.Double(position.getX(),position.getY(),size.getX(),size.getY()));
		g.setColor(new Color(1.0f,1.0f,(selected?0.0f:1.0f),1.0f));
		g.draw(new Rectangle2D.Double(position.getX(),position.getY(),size.getX(),size.getY()));
		g.setColor(Color.white);
		g.drawString(type, (int)position.getX(), (int)position.getY()+12);
		g.drawString(name, (int)position.getX(), (int)position.getY()+24);
	}
	public boolean contains(Point2D p) {
		// Left and top edges count as inside, right and bottom edges do not.
		if(p.getX() >= position.getX() && 
				p.getY() >= position.getY() && 
				p.getX() < position.getX() + size.getX() &&
				p.getY() < position.getY() + size.getY())
				return true;
			return false;
		
	}
	public boolean contains(Rectangle2D r) {
		Rectangle2D r2 = new Rectangle2D.Double(position.getX(),position.getY(),size.getX(),size.getY());
		// Any overlap counts, not only full containment.
		return r.intersects(r2);
	}
	
}
