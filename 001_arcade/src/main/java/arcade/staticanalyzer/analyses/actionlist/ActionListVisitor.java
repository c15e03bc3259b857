package arcade.staticanalyzer.analyses.actionlist;

/** Visitor for the ActionList */
public interface ActionListVisitor {


}
