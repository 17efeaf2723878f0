/*
 * Acts as a workbench part listener that keeps Dratevio comment markers in step with text editors.
 * On open, only for files in projects with the Dratevio nature, it scans the document, creates
 * markers and annotations through MarkerFactory and attaches a DocumentListener. On close it
 * deletes the file's Dratevio markers whatever the project's nature. Errors while marking are
 * ignored, so the editor still opens. The other part events do nothing.
 */
package dratevio.vpl.marker;

import dratevio.vpl.nature.DratevioNature;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;

/**
 * When an editor opens a file of a Dratevio project, turns each "///" comment into a marker with an
 * annotation. When the editor closes, it deletes that file's markers.
 */
public class DocumentUpdater implements IPartListener2 {
    /*
     * @see org.eclipse.ui.IPartListener2#partOpened(org.eclipse.ui.IWorkbenchPartReference)
     */
    public void partOpened(IWorkbenchPartReference partRef) {
        // getPart(false) does not create the part; a null or non-text part fails the instanceof
        // test and is ignored.
        IWorkbenchPart part = partRef.getPart(false);
        if (part instanceof AbstractDecoratedTextEditor) {
            AbstractDecoratedTextEditor editor = (AbstractDecoratedTextEditor) part;
            // Inputs that do not adapt to a workspace file get no markers.
            IFile file = editor.getEditorInput().getAdapter(IFile.class);
            
            if (file == null) {
                return;
            }
            
            IProject project = file.getProject();
            try {
                if (project.hasNature(DratevioNature.NATURE_ID)) {               
                
                IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
                markComments(file, document, editor);
             
                // Registered only for Dratevio projects, after the existing comments have been
                // marked.
                document.addDocumentListener(new DocumentListener(file,editor));
            }
            	
            } catch(CoreException | BadLocationException e) {
           	 // do nothing
            }         
        }
    }

    /**
     * Turns each "///" comment of the document into a marker of the file and an annotation of the
     * editor.
     */
    static void markComments(IFile file, IDocument document, AbstractDecoratedTextEditor editor)
            throws CoreException, BadLocationException {
        // Searches forward from searchedOffset with a case-sensitive regular expression that spans
        // from "///" to the end of the line. For a line "x = 1; /// check bound", the region
        // starts at "///", and the message is "check bound" once the prefix is skipped and the
        // text trimmed.
        FindReplaceDocumentAdapter documentAdapter = new FindReplaceDocumentAdapter(document);
              
        int searchedOffset = 0;
        IRegion res;
        
        while ( (res = documentAdapter.find(searchedOffset, "(?m)///.*$", true, true, false, true)) != null ) {
        	
        	// Skipping DRATEVIO_COMMENT's length works because that constant is the same "///"
        	// that the pattern starts with.
        	String markerMessage = documentAdapter.subSequence(res.getOffset() + MarkerFactory.DRATEVIO_COMMENT.length(), res.getOffset()+res.getLength()).toString().trim();
        	
        	IMarker marker = MarkerFactory.createMarker(file, document, res, markerMessage);
        	MarkerFactory.addAnnotation(document, marker, res,editor);
            // Each match is at least three characters long, so the offset always grows, and the
            // loop ends when find returns null.
            searchedOffset = res.getOffset() + res.getLength();

        }
    }

    /*
     * @see org.eclipse.ui.IPartListener2#partClosed(org.eclipse.ui.IWorkbenchPartReference)
     */
    public void partClosed(IWorkbenchPartReference partRef) {
        IWorkbenchPart part = partRef.getPart(false);        
        if (part instanceof AbstractDecoratedTextEditor) {
            AbstractDecoratedTextEditor editor = (AbstractDecoratedTextEditor) part;


            IFile file = editor.getEditorInput().getAdapter(IFile.class);

            if (file == null) {
                return;
            }            
            
    		// A failed lookup yields an empty list, so nothing is deleted. A failed delete is
    		// skipped so the remaining markers are still tried.
    		List<IMarker> markers = MarkerFactory.findMarkers(file);
    		
    		for(IMarker marker : markers) {
    			try {				 
					marker.delete();
				} catch (CoreException e) {
					// do nothing
				}
    		}

           
        }
    }

    /*
     * @see org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
     */
    public void partVisible(IWorkbenchPartReference partRef) {
    
    }

    /*
     * @see org.eclipse.ui.IPartListener2#partHidden(org.eclipse.ui.IWorkbenchPartReference)
     */
    public void partHidden(IWorkbenchPartReference partRef) {
    }

    /*
     * @see org.eclipse.ui.IPartListener2#partInputChanged(org.eclipse.ui.IWorkbenchPartReference)
     */
    public void partInputChanged(IWorkbenchPartReference partRef) {
    }

    /**
     * Activation, deactivation and bringing to top leave markers unchanged; only opening and
     * closing matter here.
     */
    public void partActivated(IWorkbenchPartReference partRef) {
    }

    public void partDeactivated(IWorkbenchPartReference partRef) {
    }

    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }
}
