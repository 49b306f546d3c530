package com.lanmevia.shareit;

/**
 * Hosts the history screens as tabs.
 */
public class HistoryActivity extends ParentActivity {

    public interface FragmentListener {
    }
}
