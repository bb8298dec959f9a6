/*
 * Holds the state of one tool button: a name and icon that can be replaced after construction, an
 * enabled flag, and a click listener. The listener is attached separately, so until
 * setOnClickListener is called getOnClickListener returns null, and code that reads it has to
 * allow for that.
 */
package br.evvotec.gisagri.models.WorkflowTools;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One button of the workflow tools grid: its id, name, icon and click action. A tool starts
 * enabled.
 */
public class WorkflowTool {

    private String id;
    private String name;
    private Drawable icon;
    private boolean enable = true;
    /**
     * Not a constructor argument, so it stays null until setOnClickListener is called.
     */
    private View.OnClickListener onClickListener;

    public WorkflowTool(String id, String name, Drawable icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
