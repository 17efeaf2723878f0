/*
 * Supplies a marker view's message column, with a default width of 400, showing each marker's
 * message text.
 */
package dratevio.vpl.comment.view;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class MessageItem extends MarkerField
{
	public String getValue (MarkerItem item)
	{
		// A marker without a message shows an empty cell.
		return item.getMarker ().getAttribute (IMarker.MESSAGE, "");
	}

	public int getDefaultColumnWidth (Control control)
	{
		return 400;
	}
}
