/*
 * A bottom-sheet dialog that, when created, can apply a peek height and a full-width,
 * bottom-anchored window height, and that dismisses itself when the sheet is dragged to hidden.
 * Both sizes start at 0, and each is skipped while it is not positive. The sheet's behavior is
 * looked up lazily from the support library's bottom-sheet container and then cached.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanmevia.shareit.R;

public class ExpandedBottomSheetDialog extends BottomSheetDialog {

    private int peekHeight;
    private boolean shouldExpand;
    private BottomSheetBehavior behavior;
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // On reaching the hidden state, the dialog is dismissed, then setState is called on the
            // behavior with STATE_COLLAPSED.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
                // If the behavior were left hidden, the sheet would stay off screen when the same
                // dialog is shown again.
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };
    /**
     * Field initializers run after the superclass constructor, so the dialog's window already
     * exists here.
     */
    private Window dialogWindow = getWindow();
    private int dialogHeight;

    public ExpandedBottomSheetDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldExpand = true;
        applyPeekHeight();
        applyDialogLayout();
        setupBehaviorCallback();
    }

    private void applyPeekHeight() {
        if (peekHeight <= 0) {
            return;
        }
        if (getBehavior() != null) {
            behavior.setPeekHeight(peekHeight);
        }
    }

    private void applyDialogLayout() {
        if (dialogHeight <= 0) {
            return;
        }
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, dialogHeight);
        dialogWindow.setGravity(Gravity.BOTTOM);
    }

    /**
     * Returns null while the container view cannot be found in the window; both callers then skip
     * their step.
     */
    private BottomSheetBehavior getBehavior() {
        if (behavior != null) {
            return behavior;
        }
        View sheetContainer = dialogWindow.findViewById(R.id.design_bottom_sheet);
        if (sheetContainer == null) {
            return null;
        }
        behavior = BottomSheetBehavior.from(sheetContainer);
        return behavior;
    }

    private void setupBehaviorCallback() {
        if (getBehavior() != null) {
            behavior.setBottomSheetCallback(bottomSheetCallback);
        }
    }
}
