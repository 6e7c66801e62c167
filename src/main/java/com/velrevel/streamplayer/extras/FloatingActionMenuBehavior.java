/*
 * Moves a FloatingActionMenu up clear of an overlapping Snackbar, and hides or shows its menu
 * button as content scrolls vertically in a CoordinatorLayout. Declaring snackbars as dependencies
 * makes the parent call back each time a snackbar moves. Each call turns the offsets of the
 * overlapping snackbars into a target translation. lastTranslation holds the value already
 * applied, so frames that change nothing are skipped.
 */
package com.velrevel.streamplayer.extras;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import java.util.List;

public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior {

    private float lastTranslation;

    /**
     * CoordinatorLayout calls this two-argument form when the behavior is named in a layout
     * attribute.
     */
    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (child instanceof FloatingActionMenu) {
            if (dependency instanceof Snackbar.SnackbarLayout) {
                updateTranslation(parent, child, dependency);
            }
        }
        // False tells the parent that the child's size and position are unchanged; only its
        // translation moves.
        return false;
    }

    private void updateTranslation(CoordinatorLayout parent, View child, View snackbar) {
        float translationY = calculateTranslation(parent, child);
        if (translationY != lastTranslation) {
            ViewCompat.animate(child).cancel();
            // A change equal to the snackbar's full height is a whole show or hide, so it is
            // animated. Smaller steps follow the snackbar's own slide directly. With a 144-pixel
            // snackbar, going from 0 to -144 animates, while going from 0 to -40 is set at once.
            if (Math.abs(translationY - lastTranslation) == snackbar.getHeight()) {
                ViewCompat.animate(child).translationY(translationY).setListener((ViewPropertyAnimatorListener) null);
            } else {
                ViewCompat.setTranslationY(child, translationY);
            }
            lastTranslation = translationY;
        }
    }

    private float calculateTranslation(CoordinatorLayout parent, View myView) {
        float minOffset = 0;
        final List<View> dependencies = parent.getDependencies(myView);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            final View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(myView, view)) {
                // A fully shown 144-pixel snackbar at translationY 0 gives -144, and one halfway
                // in at 72 gives -72. Starting at 0 and keeping the minimum holds the result at or
                // below zero.
                minOffset = Math.min(minOffset, ViewCompat.getTranslationY(view) -
                        view.getHeight());
            }
        }
        return minOffset;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       View child, View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child,
                        directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed);
        // The cast assumes the child is a FloatingActionMenu. A positive dyConsumed hides the
        // button, a negative one shows it, and zero does nothing. The hidden-state checks avoid
        // repeating a hide or show call.
        FloatingActionMenu fabParent = (FloatingActionMenu) child;
        if (dyConsumed > 0 && !fabParent.isMenuButtonHidden()) {
            fabParent.hideMenuButton(true);
        } else if (dyConsumed < 0 && fabParent.isMenuButtonHidden()) {
            fabParent.showMenuButton(true);
        }
    }
}
