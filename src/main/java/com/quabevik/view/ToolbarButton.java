/*
 * An ImageButton subclass with only the context constructor; it adds no behaviour of its own.
 */
package com.quabevik.view;

import android.content.Context;
import android.widget.ImageButton;

/**
 * An image button of QuabevikBrowser's toolbar.
 */
public class ToolbarButton extends ImageButton {

	public ToolbarButton(Context context) {
		super(context);
	}
}
