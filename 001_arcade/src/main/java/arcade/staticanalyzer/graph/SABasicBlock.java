package arcade.staticanalyzer.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sequence of vertices with one entry and one exit.
 */
public class SABasicBlock {

	/*
	 * members: originally containing the members of the basic block
	 * after appending another basic block, 'members' contain all
	 * instructions of both basic blocks
	 */
	private final List<SAVertex> members;

	public SABasicBlock() {
		members = new ArrayList<>();
	}

	public void appendMember(SAVertex memberToBe) {
		members.add(memberToBe);
	}

	/**
	 * Each moved vertex is repointed to this block. toAppend's own list is left unchanged.
	 */
	public void appendBasicBlock(SABasicBlock toAppend) {
		for (int i=0; i < toAppend.members.size(); i++) {
			SAVertex v = toAppend.members.get(i);
			members.add(v);
			v.setBasicBlock(this);
		}
	}

	/**
	 * The assert only runs with assertions enabled; otherwise an empty block throws
	 * IndexOutOfBoundsException.
	 */
	public SAVertex getFirst() {
		assert (members.size() > 0);
		return members.get(0);
	}

	public SAVertex getLast() {
		assert (members.size() > 0);
		return members.get(members.size() - 1);
	}

	@Override
	public String toString() {
		return members.toString();
	}

	public List<SAVertex> getMembers() {
		return Collections.unmodifiableList(members);
	}

	/**
	 * If v is not a member, indexOf gives -1: splitAfter then moves every member and splitBefore
	 * makes subList throw.
	 */
	public SABasicBlock splitAfter(SAVertex v) {
		final int index = members.indexOf(v);
		return splitAt(index+1);
	}

	public SABasicBlock splitBefore(SAVertex v) {
		final int index = members.indexOf(v);
		return splitAt(index);
	}

	/**
	 * Successors come from the last vertex only and predecessors from the first, matching one
	 * entry and one exit.
	 */
	public Set<SABasicBlock> getSuccessors() {
		final Set<SABasicBlock> successors = new HashSet<>();
		final SAVertex last = getLast();
		for (SAVertex v: last.getSuccessors()) {
			successors.add(v.getBasicBlock());
		}
		return successors;
	}

	public Set<SABasicBlock> getPredecessors() {
		final Set<SABasicBlock> predecessors = new HashSet<>();
		for (SAVertex pred: getFirst().getPredecessors()) {
			predecessors.add(pred.getBasicBlock());
		}
		return predecessors;
	}

	private SABasicBlock splitAt(final int index) {
		final SABasicBlock newBB = new SABasicBlock();
		// Members from index onward move to the new block; this block keeps the prefix. They are
		// copied before the view is cleared, since clearing first would leave nothing to copy.
		final List<SAVertex> initialMembers = members.subList(index, members.size());
		newBB.members.addAll(initialMembers);
		newBB.members.forEach(v -> v.setBasicBlock(newBB));
		// sublist view: clearing it removes the moved members from the backing list
		initialMembers.clear();

		return newBB;
	}

}
