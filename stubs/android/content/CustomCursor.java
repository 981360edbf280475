package android.content;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device framework's CustomCursor: rows in a CursorWindow that the bridge carries
 * from one user to another, with the id of the user they came from.
 */
public class CustomCursor extends AbstractWindowedCursor implements Parcelable {
    private String[] mColumnNames;
    private int mOwnerId;
    private boolean mAutoClose;

    public CustomCursor(CursorWindow window) {
        setWindow(window);
    }

    public void setColumnNames(String[] columnNames) {
        mColumnNames = columnNames;
    }

    @Override
    public String[] getColumnNames() {
        return mColumnNames;
    }

    @Override
    public int getCount() {
        return mWindow == null ? 0 : mWindow.getNumRows();
    }

    public int getCursorOwnerId() {
        return mOwnerId;
    }

    public void setCursorOwnerId(int ownerId) {
        mOwnerId = ownerId;
    }

    /** Closes the cursor once it has been written to a parcel. */
    public void setAutoClose(boolean autoClose) {
        mAutoClose = autoClose;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(mColumnNames);
        dest.writeInt(mOwnerId);
        mWindow.writeToParcel(dest, flags);
        if (mAutoClose) {
            close();
        }
    }
}
