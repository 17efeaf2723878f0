package dratevio.vpl.comment.view;

import org.eclipse.ui.views.markers.MarkerSupportView;

public class CommentListView extends MarkerSupportView
{

	/**
	 * Creates a copy of the normal MarkerView with its own appearance.
	 */
	public CommentListView ()
	{
		// This id selects the marker generator that defines which markers and fields the view
		// lists.
		super ("dratevio.vpl.customMarkerGenerator");
	}

}
