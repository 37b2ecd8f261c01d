/*
 * Implements the grid-select, category-select and toolbar icon-click listener interfaces with
 * empty bodies, so icon clicks and grid selections are ignored.
 */
package com.tortedex.beqbe.utils;

import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.views.CubeGridSection;
import com.tortedex.beqbe.views.ToolbarHelper;

/**
 * Listener implementation whose callbacks do nothing.
 */
public class NoOpListener implements CubeGridSection.GridSelectListener,
        CubeGridSection.CategorySelectListener,
        ToolbarHelper.IconClickListener {

    @Override public void onIconClick(int position) {}

    @Override public void onGridSelected(CubeGrid grid) {}
}
