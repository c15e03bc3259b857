/*
 * Holds the per-node state that the layered layout reads and writes: horizontal bounds, level,
 * left and right class, barycenter value, constraint count, direction, placement and search flags,
 * component number and edge lists. The object keeps its values behind private fields and does no
 * checking of its own. Integer markers start at -1 to mean "not set". The two edge lists are
 * created the first time they are read, so a new instance can be used with no setup.
 */
package de.cynorex.graphlayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A data class holding the state and generated data for a node during the
 * layered graph layout process.
 */
public class LayoutData {

	/**
	 * A new instance starts at NONE, which the constructor sets.
	 */
	public enum Direction {
		UPWARDS, NONE, DOWNWARDS
	}

	/**
	 * Each int field that starts at -1 keeps that value until its setter runs, so -1 reads as
	 * "unset" and stays distinct from a real 0.
	 */
	private int xLeft = -1;
	private int xRight = -1;

	private int level = -1;

	private int leftClass = -1;
	private int rightClass = -1;

	private double barycenterValue;
	private int numIncomingConstraints;

	/**
	 * Unlike the edge lists, this list is not created on demand, so the getter returns null until
	 * a list is set.
	 */
	private List<Node> crossingReductionVertexList;

	private List<Edge> outgoingEdges;
	private List<Edge> incomingEdges;

	private Direction direction;
	private boolean isPlaced;
	private int minDistanceToRightSibling;
	private int graphComponentNo = -1;
	private boolean ignorableStartNode;
	private boolean depthFirstSearchVisited;

	/**
	 * Most of these assignments repeat Java's defaults for the field types; only direction gets a
	 * value that differs from the default.
	 */
	public LayoutData() {
		barycenterValue = 0.0;
		numIncomingConstraints = 0;
		direction = Direction.NONE;
		isPlaced = false;
		minDistanceToRightSibling = 0;
		ignorableStartNode = false;
		setDepthFirstSearchVisited(false);
	}

	// getters/setters

	public List<Edge> getIncomingEdges() {
		// The list is created on first read and then kept, so edges added to the returned list
		// stay attached. After setIncomingEdges(null), the next read hands out a new empty list.
		if (incomingEdges == null)
			incomingEdges = new ArrayList<Edge>();
		return incomingEdges;
	}

	public void setIncomingEdges(List<Edge> incomingEdges) {
		this.incomingEdges = incomingEdges;
	}

	public List<Edge> getOutgoingEdges() {
		if (outgoingEdges == null)
			outgoingEdges = new ArrayList<Edge>();
		return outgoingEdges;
	}

	/**
	 * Stores the given reference itself, so the caller and this object share one list afterwards.
	 */
	public void setOutgoingEdges(List<Edge> outgoingEdges) {
		this.outgoingEdges = outgoingEdges;
	}

	public int getXLeft() {
		return xLeft;
	}

	public int getXRight() {
		return xRight;
	}

	public int getLevel() {
		return level;
	}

	public int getLeftClass() {
		return leftClass;
	}

	public int getRightClass() {
		return rightClass;
	}

	public double getBarycenterValue() {
		return barycenterValue;
	}

	public int getNumIncomingConstraints() {
		return numIncomingConstraints;
	}

	public Direction getDirection() {
		return direction;
	}

	public int getMinDistanceToRightSibling() {
		return minDistanceToRightSibling;
	}

	/**
	 * Returns graphComponentNo, which is -1 until setComponentNo runs.
	 */
	public int getComponentNo() {
		return graphComponentNo;
	}

	public boolean isPlaced() {
		return isPlaced;
	}

	public boolean isIgnorableStartNode() {
		return ignorableStartNode;
	}

	public void setPlaced(boolean isPlaced) {
		this.isPlaced = isPlaced;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public void setMinDistanceToRightSibling(int minDistanceToRightSibling) {
		this.minDistanceToRightSibling = minDistanceToRightSibling;
	}

	public void setNumIncomingConstraints(int incomingConstraints) {
		this.numIncomingConstraints = incomingConstraints;
	}

	public void setComponentNo(int componentNo) {
		this.graphComponentNo = componentNo;
	}

	/**
	 * Adds one per call with no bound: starting from the constructor's 0, three calls give 3.
	 * setNumIncomingConstraints overwrites the count.
	 */
	public void incrementNumIncomingConstraints() {
		numIncomingConstraints++;
	}

	public void setXLeft(int xLeft) {
		this.xLeft = xLeft;
	}

	public void setXRight(int xRight) {
		this.xRight = xRight;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLeftClass(int leftClass) {
		this.leftClass = leftClass;
	}

	public void setRightClass(int rightClass) {
		this.rightClass = rightClass;
	}

	public void setBarycenterValue(double barycenterValue) {
		this.barycenterValue = barycenterValue;
	}

	public List<Node> getCrossingReductionVertexList() {
		return crossingReductionVertexList;
	}

	public void setCrossingReductionVertexList(List<Node> crossingReductionVertexList) {
		this.crossingReductionVertexList = crossingReductionVertexList;
	}

	public void setIgnorableStartNode(boolean ignorableStartNode) {
		this.ignorableStartNode = ignorableStartNode;
	}

	/**
	 * This flag is set to true, if the node has been visited during the
	 * depth-first-search.
	 */
	public boolean isDepthFirstSearchVisited() {
		return depthFirstSearchVisited;
	}

	public void setDepthFirstSearchVisited(boolean dfsVisited) {
		this.depthFirstSearchVisited = dfsVisited;
	}
}
