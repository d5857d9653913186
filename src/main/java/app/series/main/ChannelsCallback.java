/*
 * Declares a one-method callback that hands back a tab's integer id.
 */
package app.series.main;

/**
 * Lets a channel list ask for another tab, named by its id, to list its channels again.
 */
public interface ChannelsCallback {
    void refresh(int id);
}
