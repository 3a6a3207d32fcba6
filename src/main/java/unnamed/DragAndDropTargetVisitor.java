/*
 * Tree-visitor callback with two behaviours fixed by the constructor. Mode 0 offers the start
 * event to each active DropTargetNode, registers accepting targets with the node given at
 * construction, and ORs acceptance into the shared ViewState flag; inactive targets have their
 * subtrees skipped. Mode 1 clears that flag and cancels the traversal at the first active
 * TrackedNode it visits.
 */
package unnamed;

public final class DragAndDropTargetVisitor implements Transformer {
    public final byte mode;
    public final ViewState viewState;
    public final DragStartEvent event;
    public final DropTargetNode node;

    public DragAndDropTargetVisitor(DragStartEvent event, DropTargetNode node, ViewState viewState) {
        this.mode = (byte) 0;
        this.viewState = viewState;
        this.event = event;
        this.node = node;
    }

    public DragAndDropTargetVisitor(ViewState viewState) {
        this.mode = (byte) 1;
        this.viewState = viewState;
        this.event = null;
        this.node = null;
    }

    @Override
    public final Object visit(Object obj) {
        TraversalAction action = TraversalAction.ContinueTraversal;
        ViewState viewState = this.viewState;
        switch (this.mode) {
            case 0:
                DropTargetNode node = (DropTargetNode) obj;
                if (!node.active) {
                    action = TraversalAction.SkipSubtreeAndContinueTraversal;
                } else {
                    if (node.selfReference != null) {
                        // Each session must begin with a null selfReference; a non-null one is
                        // reported through ErrorReporter.illegalState.
                        ErrorReporter.illegalState("DragAndDropTarget self reference must be null at the start of a drag and drop session");
                    }
                    // The target is offered the start event; one that accepts it is registered
                    // for the session and sets the accepted flag.
                    node.selfReference = node.onDragStart(event);
                    boolean accepted = node.selfReference != null;
                    if (accepted) {
                        this.node.registerInterest(node);
                    }
                    // The OR keeps the flag true once any target has accepted, so a later refusal
                    // cannot clear it.
                    viewState.value = viewState.value || accepted;
                }
                return action;
            default:
                if (((TrackedNode) obj).isActive) {
                    viewState.value = false;
                    action = TraversalAction.CancelTraversal;
                }
                return action;
        }
    }
}
