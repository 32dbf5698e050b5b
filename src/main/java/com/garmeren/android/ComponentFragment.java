package com.garmeren.android;

import android.os.Bundle;

/**
 * A fragment that ContainerActivity loads by class name (a plug-in): it gets the container's
 * extras before it is shown.
 */
public interface ComponentFragment {
    /**
     * Keep what the fragment needs from the bundle; it arrives before the fragment is shown.
     */
    void setBundle(Bundle bundle);
}
