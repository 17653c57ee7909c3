/*
 * Holds Item, the marker interface TvShow implements for list entries.
 */
package com.rallenix.shadowhub.adapters

class AppAdapter {
    /** Anything that the app's lists show: search results and a category's shows. */
    interface Item
}
