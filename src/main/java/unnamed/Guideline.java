package unnamed;

import java.util.ArrayList;

public class Guideline extends BaseWidget {
    protected float percent = -1;
    protected int beginMargin = -1;
    protected int endMargin = -1;
    private Anchor currentAnchor = top;
    private int orientation = 0;
    private boolean reverse = false;
    private int stateFlag = 0;
    private SolverPool helper = new SolverPool();
    private int defaultMargin = 8;

    /**
     * A guideline has a single anchor: anchors and every slot of anchorArray point to
     * currentAnchor.
     */
    public Guideline() {
        anchors.clear();
        anchors.add(currentAnchor);
        final int count = anchorArray.length;
        for (int i = 0; i < count; i++) {
            anchorArray[i] = currentAnchor;
        }
    }


    /**
     * Orientation 1 uses the left anchor and places the line on x; any other value uses top and y.
     */
    public void setOrientation(int orientation) {
        // An unchanged orientation returns early and leaves the anchor lists as they are.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        anchors.clear();
        if (this.orientation == 1) {
            currentAnchor = left;
        } else {
            currentAnchor = top;
        }
        anchors.add(currentAnchor);
        final int count = anchorArray.length;
        for (int i = 0; i < count; i++) {
            anchorArray[i] = currentAnchor;
        }
    }


    public int getOrientation() {
        return orientation;
    }


    @Override
    public Anchor getAnchor(Anchor.Type type) {
        // Only the sides along the line's axis return the anchor. Asking for the other pair falls
        // out of the switch and throws AssertionError.
        switch (type) {
            case LEFT:
            case RIGHT: {
                if (orientation == 1) {
                    return currentAnchor;
                }
                break;
            }
            case TOP:
            case BOTTOM: {
                if (orientation == 0) {
                    return currentAnchor;
                }
                break;
            }
            case BASELINE:
            case CENTER:
            case CENTER_X:
            case CENTER_Y:
            case NONE:
                return null;
        }
        throw new AssertionError(type.name());
    }

 
    @Override
    public ArrayList<Anchor> getAnchors() {
        return anchors;
    }


    /**
     * percent, begin and end are exclusive: setting one resets the other two to -1, which means
     * unset. Arguments of -1 or below are ignored.
     */
    public void setGuidePercent(float ratio) {
        if (ratio > -1) {
            percent = ratio;
            beginMargin = -1;
            endMargin = -1;
        }
    }

  
    public void setGuideBegin(int margin) {
        if (margin > -1) {
            percent = -1;
            beginMargin = margin;
            endMargin = -1;
        }
    }


    public void setGuideEnd(int margin) {
        if (margin > -1) {
            percent = -1;
            beginMargin = -1;
            endMargin = margin;
        }
    }

    @Override
    public void analyze(int level) {
        BaseWidget owner = getParent();
        if (owner == null) {
            return;
        }
        // Precedence is begin margin, then end margin, then percent. Both edges get the same
        // offset, so the line has zero thickness.
        if (getOrientation() == 1) {
            top.getResolutionNode().dependsOn(1, owner.top.getResolutionNode(), 0);
            bottom.getResolutionNode().dependsOn(1, owner.top.getResolutionNode(), 0);
            if (beginMargin != -1) {
                left.getResolutionNode().dependsOn(1, owner.left.getResolutionNode(), beginMargin);
                right.getResolutionNode().dependsOn(1, owner.left.getResolutionNode(), beginMargin);
            } else if (endMargin != -1) {
                // End margins are negative offsets from the parent's right edge.
                left.getResolutionNode().dependsOn(1, owner.right.getResolutionNode(), -endMargin);
                right.getResolutionNode().dependsOn(1, owner.right.getResolutionNode(), -endMargin);
            } else if (percent != -1) {
                // Percent resolves here only for a fixed-size parent: width 400 at 0.25 gives 100,
                // truncated to int.
                if (owner.getHorizontalBehavior() == Behavior.FIXED) {
                    int distance = (int) ((float) owner.width * percent);
                    left.getResolutionNode().dependsOn(1, owner.left.getResolutionNode(), distance);
                    right.getResolutionNode().dependsOn(1, owner.left.getResolutionNode(), distance);
                }
            }
        } else {
            left.getResolutionNode().dependsOn(1, owner.left.getResolutionNode(), 0);
            right.getResolutionNode().dependsOn(1, owner.left.getResolutionNode(), 0);
            if (beginMargin != -1) {
                top.getResolutionNode().dependsOn(1, owner.top.getResolutionNode(), beginMargin);
                bottom.getResolutionNode().dependsOn(1, owner.top.getResolutionNode(), beginMargin);
            } else if (endMargin != -1) {
                top.getResolutionNode().dependsOn(1, owner.bottom.getResolutionNode(), -endMargin);
                bottom.getResolutionNode().dependsOn(1, owner.bottom.getResolutionNode(), -endMargin);
            } else if (percent != -1) {
                if (owner.getVerticalBehavior() == Behavior.FIXED) {
                    int distance = (int) ((float) owner.height * percent);
                    top.getResolutionNode().dependsOn(1, owner.top.getResolutionNode(), distance);
                    bottom.getResolutionNode().dependsOn(1, owner.top.getResolutionNode(), distance);
                }
            }
        }
    }


    @Override
    public void addToSolver(LinearSystem system) {
        // The parent must be a WidgetContainer; any other type throws ClassCastException.
        WidgetContainer container = (WidgetContainer) getParent();
        if (container == null) {
            return;
        }
        Anchor begin = container.getAnchor(Anchor.Type.LEFT);
        Anchor end = container.getAnchor(Anchor.Type.RIGHT);

        // When the parent wraps content on this axis, extra greater-than constraints keep the line
        // between the parent's begin and end.
        boolean flag = parent != null && parent.dimensionBehaviors[0] == Behavior.WRAP_CONTENT;
        if (orientation == 0) {
            begin = container.getAnchor(Anchor.Type.TOP);
            end = container.getAnchor(Anchor.Type.BOTTOM);
            flag = parent != null && parent.dimensionBehaviors[1] == Behavior.WRAP_CONTENT;
        }
        if (beginMargin != -1) {
            SocketWorker solverVariable = system.createVariable(currentAnchor);
            system.addEquality(solverVariable,
                    system.createVariable(begin), beginMargin, 6);
            if (flag) {
                system.addGreaterThan(
                        system.createVariable(end), solverVariable, 0, 5);
            }
        } else if (endMargin != -1) {
            SocketWorker solverVariable = system.createVariable(currentAnchor);
            SocketWorker end_v = system.createVariable(end);
            system.addEquality(solverVariable,
                    end_v, -endMargin, 6);
            if (flag) {

                system.addGreaterThan(
                        solverVariable, system.createVariable(begin), 0, 5);
                system.addGreaterThan(end_v, solverVariable, 0, 5);
            }

        } else if (percent != -1) {
            system.addConstraint(LinearSystem.createPercentRow(system,
                    system.createVariable(currentAnchor), system.createVariable(begin),
                    system.createVariable(end), percent, reverse));
        }
    }


    @Override
    public void updateFromSolver(LinearSystem system) {
        if (getParent() == null) {
            return;
        }
        // The solved value becomes x or y. The other axis spans the whole parent, and the line has
        // zero thickness.
        int position = system.getValue(currentAnchor);
        if (orientation == 1) {
            setX(position);
            setY(0);
            setHeight(getParent().getHeight());
            setWidth(0);
        } else {
            setX(0);
            setY(position);
            setWidth(getParent().getWidth());
            setHeight(0);
        }
    }


    @Override
    public boolean hasSingleAnchor() {
        return true;
    }
}
