/*
 * Splits a polygon along a cutting polyline into smaller polygons with the ArcGIS geometry engine.
 * split unions the polygon's outline with the line and labels each piece as outline, a cut lying
 * free inside, or a cut touching the outline. findPolygons then searches depth-first for chains of
 * pieces joined end to end that close into rings. Rings containing another ring are dropped, the
 * rest are subtracted from the polygon, and any remainder is returned with them. Search state
 * lives in instance lists, so one instance must not run two splits at once.
 */
package br.evvotec.gisagri.utils;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.PartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits a polygon with a polyline. The segments and poligonsToCheck lists are fields that split
 * clears and refills on each call.
 */
public class GeometryUtil {

    public static final String PTO = "PTO";
    public static final String LIN = "LIN";
    public static final String POL = "POL";

    /**
     * Piece labels: OUTLINE lies on the polygon boundary, SPLITLINE is an inner cut that never
     * touches it, and HALF_SPLITLINE is an inner cut that does touch it.
     */
    private final byte OUTLINE = 0;
    private final byte SPLITLINE = 1;
    private final byte HALF_SPLITLINE = 2;

    private SpatialReference spatialReference;

    public static final int WKID_WGS84_WEB_MERCATOR = 102113;
    public static final int WKID_WGS84 = 4326;
    public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;

    public GeometryUtil (SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /**
     * The points of each part become a separate path, so several rings are not linked to one
     * another.
     */
    public Polyline polygonToPolyline(Multipart outline){
        PartCollection outlineParts = new PartCollection(outline.getSpatialReference());

        for (int i=0; i < outline.getParts().size(); i++) {
            ArrayList<Point> outlinePoints = new ArrayList<>();
            for (Point p : outline.getParts().get(i).getPoints()) {
                outlinePoints.add(p);
            }
            outlineParts.add(new PointCollection(outlinePoints));
        }
        return new Polyline(outlineParts);
    }

    /**
     * Holds one entry per labelled union piece, each with a visited flag that findPolygons sets
     * and clears while backtracking.
     */
    List<PathToCheck> segments = new ArrayList<PathToCheck>();
    public List<Multipart> split(Multipart outline, Polyline splitLine) {
        segments.clear();
        poligonsToCheck.clear();
        Polyline outlineLine = polygonToPolyline(outline);
        List<Geometry> geometries = new ArrayList<>();
        geometries.add(outlineLine);
        geometries.add(splitLine);
        // The union result is read as a polyline, and each of its parts is treated as one piece
        // whose ends are matched against other pieces.
        Polyline union = (Polyline) GeometryEngine.union(geometries);

        for (int i = 0; i<union.getParts().size();i++){
            ArrayList<Point> tempSegmentPoints = new ArrayList<Point>();
            // Each union part becomes a segment that keeps all of its vertices.
            for (Point p : union.getParts().get(i).getPoints()) {
                tempSegmentPoints.add(p);
            }
            PointCollection segmentPoints = new PointCollection(tempSegmentPoints);

            Polyline seg = new Polyline(segmentPoints);

            // A polygon does not contain its own boundary, so pieces on the outline fail this test
            // and fall to the else branch; pieces of the cut outside the polygon fail both tests
            // and are dropped.
            if (GeometryEngine.contains(outline, seg)){
                if(!GeometryEngine.intersects(outlineLine, seg))
                    segments.add(new PathToCheck(seg, SPLITLINE));
                else
                    segments.add(new PathToCheck(seg, HALF_SPLITLINE));
            }
            else{
                if(GeometryEngine.contains(outlineLine, seg))
                    segments.add(new PathToCheck(seg, OUTLINE));
            }
        } //IDENTIFICA NICHOS DE POLIGONO

        //CONSTROI GEOMETRIAS A PARTIR DA UNIAO DOS SEGMENTOS.
        List<Multipart> multipartsToValidate = new LinkedList<>();
        List<Geometry> splits = new LinkedList<>();
        // Passing null starts a search from every unvisited piece that is not a SPLITLINE. Only
        // closed chains are stored in poligonsToCheck, so getGeometry never yields null here.
        findPolygons(null);
        for (GeometryBuilder pol : poligonsToCheck){
            splits.add(pol.getGeometry());
        }

        //VERIFICA SE HA ALGUM POLIGONO DENTRO DO OUTRO
        List<Multipart> canditates = new LinkedList<>();
        // A ring is dropped when it contains some other ring, so only rings holding no other ring
        // remain; with ring A lying inside ring B, B is dropped and A kept.
        for(int i = 0; i < splits.size(); i++){
            boolean insideOther = false;
            for(int j = 0; j < splits.size(); j++){
                if(i != j && GeometryEngine.contains(splits.get(i), splits.get(j))) {
                    insideOther = true;
                    break;
                }
            }
            if(!insideOther)
                canditates.add((Multipart) splits.get(i));
        }

        //SUBTRAI OS NICHOS EXTRAIDOS DA GEOMETRIA ORIGINAL
        for(Geometry part : canditates){
            // Each kept ring is cut out of the polygon in turn, and the cast treats the difference
            // as a Multipart.
            outline = (Multipart) GeometryEngine.difference(outline, part);
        }

        //TRATAR AQUI QUANDO TODA A FORMA FOR UM NICHO (OUTLINE VAZIO)
        if(!outline.isEmpty())
            canditates.add(outline);

        // The list holds the kept rings first and, when anything of the polygon remained, that
        // remainder last.
        return canditates;
    }

    /**
     * Compares coordinates exactly with no tolerance, so pieces join only where their end
     * coordinates are identical.
     */
    public boolean isSamePoint(Point p1, Point p2){
        return p1.getX() == p2.getX() && p1.getY() == p2.getY();
    }

    List<GeometryBuilder> poligonsToCheck = new ArrayList<GeometryBuilder>();
    /**
     * poly is the chain built so far. Each unvisited piece that meets the chain's last end is
     * appended, recorded as a ring if the chain closes, or explored further otherwise. It is then
     * removed and unmarked so other chains can use it.
     */
    private void findPolygons(GeometryBuilder poly) {
        if(poly == null){
            for (PathToCheck tocheck: segments){
                if(!tocheck.isVisited()){
                    if(tocheck.getSegmentType() != SPLITLINE) {
                        poly = new GeometryBuilder();
                        poly.addPath(tocheck.convertForInsert(false));
                        findPolygons(poly);
                        // The start piece is not unmarked here, so later searches from other
                        // starts never use it.
                        poly.removeLastPath();
                    }
                }
            }
        }
        else {
            for (PathToCheck tocheck: segments){
                if(!tocheck.isVisited()){
                    byte adjacent = isAdjacent(poly.getLastPath(), tocheck);
                    if (adjacent != 0)
                        if (adjacent == 1) {
                            poly.addPath(tocheck.convertForInsert(false));
                            if (poly.isClosed()) {
                                // The chain is copied because the working list keeps being trimmed
                                // as the search backtracks.
                                poligonsToCheck.add(new GeometryBuilder(poly.getPaths()));
                                poly.removeLastPath();
                                tocheck.unsetVisited();
                            } else {
                                findPolygons(poly);
                                poly.removeLastPath();
                                tocheck.unsetVisited();
                            }
                        } else if (adjacent == -1) {
                            // A result of -1 means the piece meets the chain at its own end, so it
                            // is added reversed and walked from end to start.
                            poly.addPath(tocheck.convertForInsert(true));
                            if (poly.isClosed()) {
                                poligonsToCheck.add(new GeometryBuilder(poly.getPaths()));
                                poly.removeLastPath();
                                tocheck.unsetVisited();
                            } else {
                                findPolygons(poly);
                                poly.removeLastPath();
                                tocheck.unsetVisited();
                            }
                        }
                }
            }
        }
    }

    /**
     * Compares part count, first start point and last end point as early exits, then each part by
     * equality.
     */
    public boolean isSamePath(Polyline pl1, Polyline pl2) {
        if(pl1 == null || pl2 == null || pl1.getParts().size() != pl2.getParts().size() || !isSamePoint(pl1.getParts().get(0).getStartPoint(), pl2.getParts().get(0).getStartPoint()) || !isSamePoint(pl1.getParts().get(pl1.getParts().size()-1).getEndPoint(), pl2.getParts().get(pl1.getParts().size()-1).getEndPoint()))
            return false;
        for (int i=0; i < pl1.getParts().size(); i++) {
            if(!pl1.getParts().get(i).equals(pl2.getParts().get(i)))
                return false;
        }
        return true;
    }

    /**
     * Returns 1 when p2 continues forward from p1's end, -1 when p2 must be walked backwards, and
     * 0 when they don't meet, are the same piece, or have types that cannot join. Example:
     * HALF_SPLITLINE pieces (0,0)-(1,0) and (1,0)-(2,0) meet at (1,0). The straight line from
     * (0,0) to (2,0) contains (1,0), so the result is 0 and the search does not run straight on
     * along one cut.
     */
    public byte isAdjacent(PathToInsert p1, PathToCheck p2){
        if(isSamePath(p1.getPath(), p2.getPath()))
            return 0;

        Point p1sp = p1.getStartPoint();
        Point p1ep = p1.getEndPoint();
        Point p2sp = p2.getPath().getParts().get(0).getStartPoint();
        Point p2ep = p2.getPath().getParts().get(p2.getPath().getParts().size()-1).getEndPoint();

        //ALGORITHM FOR AVOID TO HALF_SPLITLINE PATHS BE CONSIDERED
        if(p1.canBond(p2)) {
            if (isSamePoint(p1ep, p2sp)) {
                if (p1.getSegmentType() == HALF_SPLITLINE && p2.getSegmentType() == HALF_SPLITLINE) {
                    ArrayList<Point> tple = new ArrayList<Point>();
                    tple.add(p1sp);
                    tple.add(p2ep);
                    if (GeometryEngine.contains(new Polyline(new PointCollection(tple)), p1ep))
                        return 0;
                }
                return 1;
            } else if (isSamePoint(p1ep, p2ep)) {
                if (p1.getSegmentType() == HALF_SPLITLINE && p2.getSegmentType() == HALF_SPLITLINE) {
                    ArrayList<Point> tple = new ArrayList<Point>();
                    tple.add(p1sp);
                    tple.add(p2sp);
                    if (GeometryEngine.contains(new Polyline(new PointCollection(tple)), p1ep))
                        return 0;
                }
                return -1;
            } else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Ordered chain of pieces for one candidate ring; its start is the first piece's start and its
     * end the last piece's end, each following that piece's direction.
     */
    private class GeometryBuilder {
        private List<PathToInsert> paths;
        public GeometryBuilder(){
            paths = new LinkedList<PathToInsert>();
        }
        public GeometryBuilder(List<PathToInsert> path){
            paths = new LinkedList<PathToInsert>();
            for(PathToInsert p : path) {
                paths.add(p);
            }
        }
        public void addPath(PathToInsert line) {
            paths.add(line);
        }
        public PathToInsert getLastPath() {
            if(paths.size() > 0){
                return paths.get(paths.size()-1);
            }
            return null;
        }
        public Point getStartPoint(){
            if(paths.size() > 0){
                return paths.get(0).getStartPoint();
            }
            return null;
        }
        public Point getEndPoint(){
            if(paths.size() > 0){
                return paths.get(paths.size()-1).getEndPoint();
            }
            return null;
        }
        public boolean isClosed(){
            if(paths.size() > 0){
                return isSamePoint(getStartPoint(), getEndPoint());
            }
            return false;
        }
        public List<PathToInsert> getPaths(){
            return paths;
        }
        /**
         * Returns null unless closed. Reversed paths add their points in reverse order.
         */
        public Multipart getGeometry() {
            // Consecutive pieces share an end point, so each junction vertex is added twice; all
            // points form a single ring.
            Multipart p = null;
            if(isClosed()){
                ArrayList<Point> points = new ArrayList<Point>();
                for (int i=0; i<paths.size();i++) {
                    if (paths.get(i).isReverse()) {
                        for (int k = paths.get(i).getPath().getParts().size() - 1; k >= 0; k--) {
                            for (int m = paths.get(i).getPath().getParts().get(k).getPointCount() - 1; m >= 0; m--) {
                                points.add(paths.get(i).getPath().getParts().get(k).getPoint(m));
                            }
                        }
                    } else {
                        for (int k = 0; k < paths.get(i).getPath().getParts().size(); k++) {
                            for (Point pt : paths.get(i).getPath().getParts().get(k).getPoints()) {
                                points.add(pt);
                            }
                        }
                    }
                }
                p = new Polygon(new PointCollection(points));
            }
            return p;
        }

        public void removeLastPath(){
            if (paths.size() > 0) {
                paths.remove(paths.size()-1);
            }
        }
    }

    /**
     * One piece as placed in a chain, together with the direction it is walked in.
     */
    private class PathToInsert {

        private Polyline path;
        private boolean reverse;
        byte segmentType;
        public PathToInsert(Polyline path, boolean reverse, byte segmentType) {
            this.path = path;
            this.reverse = reverse;
            this.segmentType = segmentType;
        }

        public Polyline getPath() {
            return path;
        }

        public void setPath(Polyline path) {
            this.path = path;
        }

        public byte getSegmentType() {
            return segmentType;
        }

        public boolean isReverse(){
            return reverse;
        }

        /**
         * Reversal swaps start and end. Pieces from split have one part each, so first and last
         * part are the same.
         */
        public Point getStartPoint(){
            if(reverse)
                return path.getParts().get(path.getParts().size()-1).getEndPoint();
            else
                return path.getParts().get(0).getStartPoint();
        }
        public Point getEndPoint(){
            if(reverse)
                return path.getParts().get(path.getParts().size()-1).getStartPoint();
            else
                return path.getParts().get(0).getEndPoint();
        }

        /**
         * Outline joins any cut, a SPLITLINE joins only outline, and a HALF_SPLITLINE joins
         * anything but a SPLITLINE; two outline pieces never join directly.
         */
        public boolean canBond(PathToCheck target){
            switch (this.segmentType){
                case OUTLINE:
                    return (target.getSegmentType() != OUTLINE);
                case SPLITLINE:
                    return (target.getSegmentType() == OUTLINE);
                case HALF_SPLITLINE:
                    return (target.getSegmentType() != SPLITLINE);
            }
            return false;
        }
    }
    private class PathToCheck {
        private Polyline path;
        private byte segmentType;
        private boolean visited;

        public PathToCheck(Polyline path, byte segmentType) {
            this.path = path;
            this.segmentType = segmentType;
            this.visited = false;
        }

        public Polyline getPath() {
            return path;
        }

        public void setPath(Polyline path) {
            this.path = path;
        }

        /**
         * Marks the piece visited as it is placed, so one chain cannot use it twice; callers
         * unmark it when backtracking.
         */
        public PathToInsert convertForInsert(boolean reversed){
            setVisited();
            return new PathToInsert(this.path, reversed, segmentType);
        }

        public boolean isVisited() {
            return visited;
        }

        public void setVisited() {
            this.visited = true;
        }
        public void unsetVisited() {
            this.visited = false;
        }

        public byte getSegmentType() {
            return segmentType;
        }
    }

}
