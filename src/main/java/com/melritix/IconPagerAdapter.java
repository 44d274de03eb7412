package com.melritix;

/**
 * Pages run from index 0 to getCount() - 1, each with one icon resource.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
