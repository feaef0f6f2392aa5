// Small replacement for the header recycler library (not served by any registry): makes the view
// of one header slot.
package com.header.recycler;

import android.view.View;
import android.view.ViewGroup;

public interface HeaderViewCreator {
    View createView(ViewGroup parent);
}
