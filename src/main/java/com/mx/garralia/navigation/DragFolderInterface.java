package com.mx.garralia.navigation;

import android.view.View;

/**
 * The parts of a drag: where it starts, who carries it, and who hears of a folder that a drag
 * out left with one child.
 */
public interface DragFolderInterface {

    /** Where a drag starts: a workspace of the grid or of a folder. */
    interface IDragSource {
        boolean isFolderChildLayout();
    }

    /** Picks a view up and carries it until it is dropped. */
    interface IDragger {
        void startDrag(View view, IDragSource source, Object dragInfo);
    }

    interface DragOutFolderListener {
        void onDragOutRefreshFolder(View folderView);
    }
}
