/*
 * Holds one placed decoration image with its position, flip flags and rotation. The copy
 * constructor shares the image and file name but gives the copy its own position point.
 */
import java.awt.Image;
import java.awt.geom.Point2D;

public class DecorObject {
	public Image image;
	public String filename;
	public Point2D position;
	boolean fliph;
	boolean flipv;
	int rotation;
	public DecorObject(){
	}
	public DecorObject(DecorObject decor){
		image = decor.image;
		filename = decor.filename;
		position = new Point2D.Double(decor.position.getX(),decor.position.getY());
		fliph = decor.fliph;
		flipv = decor.flipv;
		rotation = decor.rotation;
	}
	public boolean contains(Point2D p) {
		// The comparisons are strict, so points on the edge are excluded; the box uses the
		// unscaled image size.
		if(p.getX() > position.getX() && 
			p.getY() > position.getY() && 
			p.getX() < position.getX() + image.getWidth(null) &&
			p.getY() < position.getY() + image.getHeight(null))
			return true;
		return false;
	}
}
