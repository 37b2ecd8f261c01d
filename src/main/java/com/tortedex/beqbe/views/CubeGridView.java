/*
 * Shows one highlighted cube. Its thumbnail is loaded with Glide into an image view, and both the
 * whole root view and a joystick button report that cube to a GridSelectListener. bindViews runs
 * once from the constructor and prepares shared request options. bind is called for each cube and
 * makes the root view visible only when a valid cube arrives.
 */
package com.tortedex.beqbe.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.utils.NoOpListener;

public class CubeGridView {
    private View rootView;
    private ImageView cubeImage;
    private Button joystickButton;
    private RequestOptions requestOptions;
    private CubeGridSection.GridSelectListener listener = new NoOpListener();

    public CubeGridView(View rootView) {
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        this.rootView = rootView;
        this.cubeImage = rootView.findViewById(R.id.main_cube_image);
        this.joystickButton = rootView.findViewById(R.id.closed_joystick);
        // DATA caches the fetched source data on disk. fallback covers a null thumbnail and error
        // covers a failed load, and both show default_picture.
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .fallback(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    public void setListener(CubeGridSection.GridSelectListener listener) {
        // Replaces the default NoOpListener. The click lambdas read this field when tapped, so the
        // newest listener receives the cube.
        this.listener = listener;
    }

    public void bind(CubeGrid cube) {
        // A null cube or id -1 leaves the view as it was, e.g. still hidden if no valid cube was
        // ever bound.
        if(cube == null || cube.id == -1) return;

        RequestBuilder<Drawable> thumbnailRequest = Glide.with(cubeImage.getContext())
                .load(cube.thumbnail);
        thumbnailRequest.apply(requestOptions);
        thumbnailRequest.into(cubeImage);

        // Both click targets capture this cube, so each later bind replaces them with the new
        // cube.
        rootView.setOnClickListener(v -> listener.onGridSelected(cube));
        joystickButton.setOnClickListener(v -> listener.onGridSelected(cube));
        rootView.setVisibility(View.VISIBLE);
    }

}
