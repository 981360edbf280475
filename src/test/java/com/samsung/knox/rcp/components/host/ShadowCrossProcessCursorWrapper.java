package com.samsung.knox.rcp.components.host;

import android.database.CrossProcessCursorWrapper;
import android.database.CursorWindow;
import android.database.DatabaseUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCursorWrapper;

/**
 * Host wiring: Robolectric's cursor wrapper keeps the wrapped cursor to itself, so fillWindow
 * fills the window from it here, as Android does.
 */
@Implements(CrossProcessCursorWrapper.class)
public class ShadowCrossProcessCursorWrapper extends ShadowCursorWrapper {

    @Implementation
    protected void fillWindow(int position, CursorWindow window) {
        // Copies rows of the wrapped cursor from position into window, so a reader of the window
        // sees the wrapped rows.
        DatabaseUtils.cursorFillWindow(getWrappedCursor(), position, window);
    }
}
