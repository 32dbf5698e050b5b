package com.garmeren.android.widget.maintab;

/**
 * A fixed tab description: every field is set once in the constructor and returned as given, nulls
 * included.
 */
public class TabEntity implements CustomTabEntity {
    private final boolean action;
    private final String title;
    private final int icon;
    private final Object data;

    public TabEntity(boolean action, String title, int icon, Object data) {
        this.action = action;
        this.title = title;
        this.icon = icon;
        this.data = data;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabIcon() {
        return icon;
    }

    @Override
    public Object getTabData() {
        return data;
    }

    @Override
    public boolean isAction() {
        return action;
    }
}
