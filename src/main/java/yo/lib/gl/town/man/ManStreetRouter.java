/*
 * Builds a walking route between two street locations as a list of locations, one per road
 * crossed. Different roads are joined by a breadth-first search: each round expands the leaf nodes
 * from streets to intersecting avenues and back, adding the distance walked, and nodes reaching
 * the end road become winners. A random winner's parent chain is then turned into locations with
 * walking directions, and the caller's start and end replace the first entry and close the list.
 * The search state lives in fields, so each build overwrites the previous one.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import app.core.DebugLog;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.street.StreetPathNode;

/**
 * Finds a route through streets and avenues of the same map
 */
public class ManStreetRouter {
	/**
	 * A node is dropped once its distance exceeds the best so far by more than this; with best 40,
	 * a node at 56 is cut and one at 54 can still win, so winners need not be the shortest.
	 */
	private static final float MAX_DISTANCE_OVERHEAD = 15;
	private ArrayList<StreetPathNode> myWinnerNodes = new ArrayList<StreetPathNode>();
	private float myBestDistance;
	private ArrayList<StreetPathNode> myCurrentLeafNodes = new ArrayList<StreetPathNode>();
	private StreetLife myMap;
	private StreetLocation myEndDoorway;
	private ArrayList<StreetLocation> myRoute;
	
	public ManStreetRouter(StreetLife map) {
		myMap = map;
	}
	
	private void buildStreetRoute(StreetLocation start, StreetLocation end) {
		// simple cases at first
		if (start.road == end.road) {
			// On one road the route is just start and end; start faces 2 when end lies at a larger
			// x on a street, and 4 when end lies at a smaller z on an avenue.
			myRoute.add(start);
			if (start.road instanceof Street) start.direction = (end.x > start.x) ? 2 : 1;
			if (start.road instanceof Avenue) start.direction = (end.z < start.z) ? 4 : 3; 
			myRoute.add(end);
			return;
		}

		myEndDoorway = end;
		
		myWinnerNodes.clear();
		myBestDistance = Float.MAX_VALUE;
		myCurrentLeafNodes.clear();
		
		StreetPathNode node = new StreetPathNode(null);
		node.road = start.road;
		if (start.road instanceof Street) {
			node.position = start.x;
			visitRoad(node);
		}
		else if (start.road instanceof Avenue) {
			node.position = start.z;
			visitRoad(node);
		}
		
		// Each pass expands only the leaves present when it began, so one pass reaches one road
		// further; the search ends after 100 passes or when no leaf is left, and no winner leaves
		// the route empty.
		int tries = 100;
		while (myCurrentLeafNodes.size() != 0) {
			int len = myCurrentLeafNodes.size();
			for (int i = 0; i < len; i++) {
				node = myCurrentLeafNodes.remove(0);
				visitRoad(node);
			}
			tries--;
			if (tries == 0) {
				DebugLog.logSevere("ManStreetRouter.buildStreetRoute(), too many loops");
				break;
			}
		}
		
		if (myWinnerNodes.size() == 0) return;
		
		// randomly select one route
		double sr = Math.random() * myWinnerNodes.size();
		node = myWinnerNodes.get((int)sr);
		
		// build path
		tries = 100;
		StreetLocation doorway = null;
		StreetLocation previousDoorway = null;
		StreetPathNode child = null;
		while (node != null) {
			doorway = createLocationFromPathNode(node);
			if (child != null) {
				// Each location's direction comes from the next road on the route (child): toward
				// an avenue it faces 3 or 4 by comparing positions along z, toward a street 2 or 1
				// along x, and a final avenue's location faces toward end.z.
				if (child.road instanceof Street && node.road instanceof Avenue) doorway.direction = (node.position < ((Street)child.road).z2) ? 3 : 4;
				else if (child.road instanceof Avenue) {
					if (node.road instanceof Street) {
						doorway.direction = (node.position < ((Avenue)child.road).x1) ? 2 : 1;
						Street street = (Street)node.road;
						Avenue avenue = (Avenue)child.road;
						float z = street.z2;
						if (avenue == end.road) {
							previousDoorway.direction = (end.z > z) ? 3 : 4;
						}
					}
				}
			}

			myRoute.add(0, doorway);
			previousDoorway = doorway;
			child = node;
			node = node.parent;
			
			tries--;
			if (tries == 0) {
				DebugLog.logSevere("too many cycles");
				break;
			}
		}
		
		// add start and end points
		start.direction = myRoute.remove(0).direction;
		myRoute.add(0, start);
		myRoute.add(end);
	}
	
	private StreetLocation createLocationFromPathNode(StreetPathNode node) {
		StreetLocation doorway = new StreetLocation();
		doorway.road = node.road;

		return doorway;
	}

	public static String formatRoute(ArrayList<StreetLocation> path) {
		String s = "";
		int len = path.size();
		for (int i = 0; i < len; i++) {
			StreetLocation doorway = path.get(i);
			if (s != "") s += "\n";
			s += doorway.toString();
		}
		return s;
	}

	/**
	 * Keeps a branch from revisiting a road, checking at most 100 ancestors.
	 */
	private static boolean haveRoadUpTree(StreetPathNode node, Road target) {
		int tries = 100;
		while (node != null) {
			if (node.road == target) return true;
			node = node.parent;
			tries--;
			if (tries == 0) {
				DebugLog.logSevere("too many cycles");
				break;
			}
		}

		return false;
	}

	private void visitRoad(StreetPathNode node) {
		Intersection is;
		StreetPathNode added;
		Street street;
		Avenue avenue;
		
		if (node.road instanceof Street) {
			street = (Street)node.road;
			if (myEndDoorway.road != null && myEndDoorway.road == street) {
				float destinationPosition = myEndDoorway.resolvePosition();
				float distance = node.distance + Math.abs(node.position - destinationPosition);
				node.distance = distance;
				if (distance > myBestDistance + ManStreetRouter.MAX_DISTANCE_OVERHEAD) return;
				myWinnerNodes.add(node);
				if (distance < myBestDistance) myBestDistance = distance;
				return;
			}
			
			float position = node.position;
			for (int a = 0, len = street.intersections.size(); a < len; a++) {
				is = street.intersections.get(a);
				avenue = myMap.avenues.get(is.avenueIndex);
				if (haveRoadUpTree(node.parent, avenue)) continue;
				float position2 = avenue.getXForZ(street.z2);
				
				added = new StreetPathNode(node);
				added.road = avenue;
				// Walking from the street position to the avenue costs the x gap; the new node
				// sits on the avenue at the street's z2.
				float distance = node.distance + Math.abs(position2 - position);
				added.distance = distance;
				added.position = street.z2;
				
				// Returning here skips the remaining intersections of this street, not just this
				// one.
				if (distance > myBestDistance + ManStreetRouter.MAX_DISTANCE_OVERHEAD) return;
				
				myCurrentLeafNodes.add(added);
			}
		}
		else if (node.road instanceof Avenue) {
			avenue = (Avenue)node.road;
			if (myEndDoorway.road != null && myEndDoorway.road == avenue) {
				float distance = node.distance + Math.abs(node.position - myEndDoorway.resolvePosition());
				node.distance = distance;
				if (distance > myBestDistance + ManStreetRouter.MAX_DISTANCE_OVERHEAD) return;

				if (distance < myBestDistance) myBestDistance = distance;
				myWinnerNodes.add(node);
				return;
			}
			
			float position = node.position;
			for (int a = 0, len = avenue.intersections.size(); a < len; a++) {
				is = avenue.intersections.get(a);
				street = (Street)myMap.streets.get(is.streetIndex);
				if (street instanceof CarStreet) continue;
				if (haveRoadUpTree(node.parent, street)) continue;
				float position2 = street.z2;
				
				added = new StreetPathNode(node);
				added.road = street;
				// On an avenue the cost is the z gap, e.g. position 10 to a street at z2 25 adds
				// 15; car streets are never entered.
				float distance = node.distance + Math.abs(position2 - position);
				added.distance = distance;
				added.position = avenue.x1;
				if (distance > myBestDistance + ManStreetRouter.MAX_DISTANCE_OVERHEAD) return;
				myCurrentLeafNodes.add(added);
			}
		}
	}

	public ArrayList<StreetLocation> buildRoute(StreetLocation from, StreetLocation to) {
		return buildRoute(from, to, null);
	}
	
	public ArrayList<StreetLocation> buildRoute(StreetLocation from, StreetLocation to, ArrayList<StreetLocation> destination) {
		if (destination == null) destination = new ArrayList<StreetLocation>();
		myRoute = destination;
		myRoute.clear();
		
		StreetLocation start = from;
		StreetLocation end = to;
		
		// Gates are left out of the search: a gate start becomes a plain point on its street with
		// a random z, a gate end keeps only its x, and both gates are put back at the ends
		// afterwards, even when the search found nothing.
		if (start instanceof GateLocation) {
			// gateway is not used to find the way to
			start = new StreetLocation();
			Street street = (Street)from.road;
			start.road = street;
			start.x = from.x;
			start.z = street.randomiseZ();
		}
		if (end instanceof GateLocation) {
			end = new StreetLocation();
			Street street = (Street)to.road;
			end.road = street;
			end.x = to.x;
		}
		
		buildStreetRoute(start, end);
		
		if (from != start) myRoute.add(0, from);
		if (to != end) myRoute.add(to);
		
		return myRoute;
	}
}
