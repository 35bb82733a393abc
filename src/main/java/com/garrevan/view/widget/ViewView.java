/*
 * Wraps a plain Android View as a BaseView element carrying the element's id.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.View;

public class ViewView extends BaseView { 

    public ViewView(Context context) {
        super(context);
        this.view = new View(context);
        view.setId(this.id);
    }

}
