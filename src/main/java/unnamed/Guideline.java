/*
 * Models a guideline for the constraint solver: a zero-thickness widget with one anchor, placed at
 * a distance from the parent's start, a distance from its end, or a fraction of its size.
 * Orientation 1 gives a vertical line on the LEFT anchor, 0 a horizontal one on TOP. The setters
 * choose the mode; analyze feeds it to resolution nodes, addToSolver to the linear system, and
 * updateFromSolver turns the solved value into a line across the parent.
 */
package unnamed;

import android.support.constraint.solver.LinearSystem;
import android.support.constraint.solver.SolverVariable;
import android.support.constraint.solver.widgets.ConstraintAnchor;
import android.support.constraint.solver.widgets.ConstraintWidget;
import android.support.constraint.solver.widgets.ConstraintWidgetContainer;
import android.support.constraint.solver.widgets.Rectangle;

import java.util.ArrayList;

public class Guideline extends ConstraintWidget {
    /**
     * percent, beginMargin and endMargin use -1 for unset; the setters keep at most one of them
     * set, and every placement path checks beginMargin, then endMargin, then percent.
     */
    protected float percent = -1;
    protected int beginMargin = -1;
    protected int endMargin = -1;
    /**
     * The single anchor standing for the guide's position; it starts as TOP to match orientation
     * 0.
     */
    private ConstraintAnchor currentAnchor = super.getAnchor(ConstraintAnchor.Type.TOP);
    private int orientation = 0;
    private boolean reverse = false;
    private int stateFlag = 0;
    private Rectangle helper = new Rectangle();
    private int defaultMargin = 8;

    /**
     * Replaces the inherited anchor list with just currentAnchor and points every mListAnchors
     * slot at it, so code walking those sees only the guide's own anchor.
     */
    public Guideline() {
        mAnchors.clear();
        mAnchors.add(currentAnchor);
        final int count = mListAnchors.length;
        for (int i = 0; i < count; i++) {
            mListAnchors[i] = currentAnchor;
        }
    }


    public void setOrientation(int orientation) {
        // An unchanged value returns early; a change swaps currentAnchor to LEFT for 1 or TOP for
        // anything else and repeats the constructor's list setup.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        mAnchors.clear();
        if (this.orientation == 1) {
            currentAnchor = super.getAnchor(ConstraintAnchor.Type.LEFT);
        } else {
            currentAnchor = super.getAnchor(ConstraintAnchor.Type.TOP);
        }
        mAnchors.add(currentAnchor);
        final int count = mListAnchors.length;
        for (int i = 0; i < count; i++) {
            mListAnchors[i] = currentAnchor;
        }
    }


    public int getOrientation() {
        return orientation;
    }


    /**
     * Only anchors on the guide's axis resolve: LEFT and RIGHT give currentAnchor for orientation
     * 1, TOP and BOTTOM for 0, the center, baseline and NONE types give null, and a crossed
     * request such as LEFT with orientation 0 throws AssertionError.
     */
    @Override
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type type) {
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
    public ArrayList<ConstraintAnchor> getAnchors() {
        return mAnchors;
    }


    public void setGuidePercent(float ratio) {
        // A ratio above -1 is stored and clears both margins; -1 or lower leaves the current mode
        // untouched, as do negative margins in the two setters below.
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
        ConstraintWidget owner = getParent();
        if (owner == null) {
            return;
        }
        // super.getAnchor is needed because the override returns only currentAnchor or throws for
        // the crossed axis, while all four real anchors are set here.
        ConstraintAnchor left = super.getAnchor(ConstraintAnchor.Type.LEFT), right = super.getAnchor(ConstraintAnchor.Type.RIGHT);
        ConstraintAnchor top = super.getAnchor(ConstraintAnchor.Type.TOP), bottom = super.getAnchor(ConstraintAnchor.Type.BOTTOM);
        // For a vertical guide, top and bottom are pinned to the parent's top, and left and right
        // get the same x, giving zero width: parent LEFT plus beginMargin, parent RIGHT minus
        // endMargin, or parent LEFT plus width times percent.
        if (getOrientation() == 1) {
            top.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode(), 0);
            bottom.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode(), 0);
            if (beginMargin != -1) {
                left.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode(), beginMargin);
                right.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode(), beginMargin);
            } else if (endMargin != -1) {
                left.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.RIGHT).getResolutionNode(), -endMargin);
                right.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.RIGHT).getResolutionNode(), -endMargin);
            } else if (percent != -1) {
                // Percent is resolved only when the parent width is FIXED, since it uses getWidth
                // now; e.g. width 400 and percent 0.25 give 100.
                if (owner.getHorizontalDimensionBehaviour() == DimensionBehaviour.FIXED) {
                    int distance = (int) ((float) owner.getWidth() * percent);
                    left.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode(), distance);
                    right.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode(), distance);
                }
            }
        } else {
            // The horizontal case mirrors this, pinning left and right to the parent's left and
            // placing top and bottom at one y, with percent needing a FIXED height.
            left.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode(), 0);
            right.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.LEFT).getResolutionNode(), 0);
            if (beginMargin != -1) {
                top.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode(), beginMargin);
                bottom.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode(), beginMargin);
            } else if (endMargin != -1) {
                top.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.BOTTOM).getResolutionNode(), -endMargin);
                bottom.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.BOTTOM).getResolutionNode(), -endMargin);
            } else if (percent != -1) {
                if (owner.getVerticalDimensionBehaviour() == DimensionBehaviour.FIXED) {
                    int distance = (int) ((float) owner.getHeight() * percent);
                    top.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode(), distance);
                    bottom.getResolutionNode().dependsOn(1, owner.getAnchor(ConstraintAnchor.Type.TOP).getResolutionNode(), distance);
                }
            }
        }
    }


    @Override
    public void addToSolver(LinearSystem system) {
        // The parent must be a ConstraintWidgetContainer; any other type throws ClassCastException.
        ConstraintWidgetContainer container = (ConstraintWidgetContainer) getParent();
        if (container == null) {
            return;
        }
        ConstraintAnchor begin = container.getAnchor(ConstraintAnchor.Type.LEFT);
        ConstraintAnchor end = container.getAnchor(ConstraintAnchor.Type.RIGHT);

        // flag is true when the parent wraps its content on the guide's axis; begin and end start
        // as the parent's LEFT and RIGHT and switch to TOP and BOTTOM for orientation 0.
        boolean flag = getParent() != null && getParent().getHorizontalDimensionBehaviour() == DimensionBehaviour.WRAP_CONTENT;
        if (orientation == 0) {
            begin = container.getAnchor(ConstraintAnchor.Type.TOP);
            end = container.getAnchor(ConstraintAnchor.Type.BOTTOM);
            flag = getParent() != null && getParent().getVerticalDimensionBehaviour() == DimensionBehaviour.WRAP_CONTENT;
        }
        if (beginMargin != -1) {
            SolverVariable solverVariable = system.createObjectVariable(currentAnchor);
            // Ties the guide to begin plus beginMargin; under wrap content the extra inequality
            // keeps the parent's end at or past the guide, so the parent grows to contain it.
            system.addEquality(solverVariable,
                    system.createObjectVariable(begin), beginMargin, 6);
            if (flag) {
                system.addGreaterThan(
                        system.createObjectVariable(end), solverVariable, 0, 5);
            }
        } else if (endMargin != -1) {
            SolverVariable solverVariable = system.createObjectVariable(currentAnchor);
            SolverVariable end_v = system.createObjectVariable(end);
            // End mode places the guide at end minus endMargin; under wrap content it is also kept
            // between begin and end.
            system.addEquality(solverVariable,
                    end_v, -endMargin, 6);
            if (flag) {

                system.addGreaterThan(
                        solverVariable, system.createObjectVariable(begin), 0, 5);
                system.addGreaterThan(end_v, solverVariable, 0, 5);
            }

        } else if (percent != -1) {
            // Percent mode places the guide at that fraction of the way from begin to end; with
            // all three unset, no constraint is added.
            system.addConstraint(LinearSystem.createRowDimensionPercent(system,
                    system.createObjectVariable(currentAnchor), system.createObjectVariable(begin),
                    system.createObjectVariable(end), percent, reverse));
        }
    }


    @Override
    public void updateFromSolver(LinearSystem system) {
        if (getParent() == null) {
            return;
        }
        // Turns the solved anchor position into a zero-thickness line across the parent: x with
        // the parent's height for orientation 1, otherwise y with the parent's width.
        int position = system.getObjectVariableValue(currentAnchor);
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


    public boolean hasSingleAnchor() {
        return true;
    }
}
