package com.garmeren.android.fragments.helper;

import com.garmeren.android.model.ExtraObject;

/**
 * The footer row (the "load more" view) of a timeline list.
 */
public class FootObject extends ExtraObject {
}
