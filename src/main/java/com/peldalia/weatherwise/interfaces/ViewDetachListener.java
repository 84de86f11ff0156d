/*
 * Callbacks for a given View starting a temporary detach or leaving its window.
 */
package com.peldalia.weatherwise.interfaces;

import android.view.View;

public interface ViewDetachListener {
    void onViewStartTemporaryDetach(View view);
    void onViewDetachFromWindow(View view);
}
