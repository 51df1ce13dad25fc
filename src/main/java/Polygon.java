import com.seisw.util.geom.Poly;
import com.seisw.util.geom.PolyDefault;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A wall polygon. The editor selects and moves the Point2D objects of vertices in place.
 */
public class Polygon {
	public List<Point2D> vertices = new ArrayList<Point2D>();
	public Polygon() {
	}
	/**
	 * Takes the points of one inner polygon of a clipped result, in order.
	 */
	public Polygon(Poly poly) {
		for (int i=0;i<poly.getNumPoints();i++)
			vertices.add(new Point2D.Double(poly.getX(i), poly.getY(i)));
	}
	/**
	 * Builds a new Poly from the current coordinates on each call, so moving a vertex later does
	 * not change a Poly already returned.
	 */
	public Poly getPoly() {
		Poly poly = new PolyDefault();
		for (Point2D v : vertices)
			poly.add(v.getX(), v.getY());
		return poly;
	}
}
