/*
 * Binds EditCubeActivity's views once, in the constructor, and releases them in unbind. The
 * constructor looks up the ingredient RecyclerView and seven clickable views in the source view.
 * Each clickable view gets a debounced listener that calls one activity method. Every clickable
 * view is kept in clickViews so unbind can take its listener away again. unbind may run only once:
 * it clears target, and a second call throws.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills EditCubeActivity's ingredient list from activity_edit_cube and wires its seven buttons:
 * the five "add" tabs, cancel and save. Each view id is named after the method it calls.
 */
public class EditCubeActivity_ViewBinding implements Unbinder {
    private EditCubeActivity target;

    /**
     * Every view that bindClick gave a listener, in binding order. unbind walks this list to
     * detach the listeners, so a view wired some other way would keep its listener after unbind.
     */
    private final List<View> clickViews = new ArrayList<>();

    public EditCubeActivity_ViewBinding(final EditCubeActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails at bind time when the id is absent from source or the view
        // is not a RecyclerView. The description string names the field in that failure.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list_cube_ingredients, "field 'recyclerView'", RecyclerView.class);
        bindClick(source, R.id.switchToFoto, "method 'switchToFoto'", new Runnable() {
            public void run() { target.switchToFoto(); }
        });
        bindClick(source, R.id.switchToVideo, "method 'switchToVideo'", new Runnable() {
            public void run() { target.switchToVideo(); }
        });
        bindClick(source, R.id.switchToAudio, "method 'switchToAudio'", new Runnable() {
            public void run() { target.switchToAudio(); }
        });
        bindClick(source, R.id.switchToText, "method 'switchToText'", new Runnable() {
            public void run() { target.switchToText(); }
        });
        bindClick(source, R.id.showCubeOptions, "method 'showCubeOptions'", new Runnable() {
            public void run() { target.showCubeOptions(); }
        });
        bindClick(source, R.id.cancelCubeEdition, "method 'cancelCubeEdition'", new Runnable() {
            public void run() { target.cancelCubeEdition(); }
        });
        bindClick(source, R.id.saveEditedCube, "method 'saveEditedCube'", new Runnable() {
            public void run() { target.saveEditedCube(); }
        });
    }

    /**
     * Looks up a required view, records it for unbind, and makes a click run the given action.
     * DebouncingOnClickListener drops a click that comes right after another, so a quick double
     * tap runs the action once.
     */
    private void bindClick(View source, int id, String description, final Runnable action) {
        View view = Utils.findRequiredView(source, id, description);
        clickViews.add(view);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                action.run();
            }
        });
    }

    @Override
    public void unbind() {
        // Reads target into a local before clearing the field, so the check and the clearing act
        // on the same value. A second unbind finds null and throws.
        EditCubeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        for (View view : clickViews) {
            view.setOnClickListener(null);
        }
        // Emptying the list drops this binding's references to the views.
        clickViews.clear();
    }
}
