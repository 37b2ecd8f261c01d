/*
 * register runs each time a row is bound to a key. It shows that key's stored state without
 * animation, then installs a listener that updates the shared key set and the one remembered open
 * layout.
 */
package com.tortedex.beqbe.customviews;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which rows of a recycled list are swiped open, by a key per item, so a recycled
 * layout shows the state of the item it is bound to. Opening one row closes the others.
 */
public class SwipeStateHelper {

    private final Set<String> openKeys = new HashSet<>();
    private SwipeRevealLayout openLayout;

    public void register(final SwipeRevealLayout layout, final String key) {
        // The listener is cleared first because the previous one still holds the key of the item
        // this layout showed before, and it must not react while the state is restored.
        layout.setSwipeListener(null);
        if (openKeys.contains(key)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onOpened(SwipeRevealLayout opened) {
                if (openLayout != null && openLayout != opened) {
                    openLayout.close(true);
                }
                openKeys.clear();
                openKeys.add(key);
                openLayout = opened;
            }

            @Override
            public void onClosed(SwipeRevealLayout closed) {
                openKeys.remove(key);
                if (openLayout == closed) {
                    openLayout = null;
                }
            }
        });
    }
}
