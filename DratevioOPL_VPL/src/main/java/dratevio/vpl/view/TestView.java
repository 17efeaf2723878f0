/*
 * A workbench view with a project title label and two tabs: the VPL description in a browser, and
 * results in a ResultView. A page selection listener tracks the current project. When the
 * selection moves to a different project, the view shows the description tab, resets the results
 * and fetches the description through RestJsonMoodleClient. Other code pushes results through
 * setResult, setGrade and showOngletResult. The listener is registered at the end of
 * createPartControl and removed in dispose.
 */
package dratevio.vpl.view;

import dratevio.vpl.exception.VplException;
import dratevio.vpl.nature.DratevioNature;
import dratevio.vpl.perspective.DratevioPerspective;
import dratevio.vpl.wsclient.RestJsonMoodleClient;

import javax.json.JsonObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class TestView extends ViewPart{
	private Composite parent;
	private TabFolder tabFolder;
	private TabItem ongletDescr;
	private TabItem ongletResult;
	private Composite pageOngletDescr;
	private Composite pageOngletResult;
	private Label projectNameLabel;
	private Browser browser;
	private Link resetDescrButton;
	private ResultView resultView;
	private IProject project;
	private ISelectionListener listener=new ISelectionListener(){
		@Override
		public void selectionChanged(IWorkbenchPart sourcepart,ISelection selection){
			IProject previousProject=project;
			project=DratevioPerspective.getProjectFromSelection(selection,true,true);
			// Reselecting the same project skips refetching, so the Reload link is the way to
			// refresh the description.
			if(project==previousProject){
				// Identical selection. Nothing to do.
				return;
			}
			if(project==null){
				// Not a project. We will do nothing.
				// We must keep the previous selection
				project=previousProject;
				return;
			}
			showOngletDescr();
			clearResult();
			recoverAndDisplayIntro();
		}
	};

	@Override
	public void createPartControl(Composite parent){
		this.parent=parent;
		GridData fill=new GridData(SWT.FILL,SWT.FILL,true,true);
		GridLayout monoColumn=new GridLayout(1,false);

		parent.setLayout(monoColumn);

		projectNameLabel=new Label(parent,SWT.WRAP);
		projectNameLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));

		tabFolder=new TabFolder(parent,SWT.NONE);
		tabFolder.setLayoutData(fill);

		// Description
		ongletDescr=new TabItem(tabFolder,SWT.NONE);
		ongletDescr.setText("Description");
		pageOngletDescr=new Composite(tabFolder,SWT.NONE);
		pageOngletDescr.setLayout(monoColumn);
		browser=new Browser(pageOngletDescr,SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		browser.setBounds(0,0,600,400);
		resetDescrButton=new Link(pageOngletDescr,SWT.NONE);
		resetDescrButton.setLayoutData(new GridData(SWT.END,SWT.FILL,true,false));
		resetDescrButton.setText("<a>Reload description</a>");
		resetDescrButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				// Fetches again for whichever project is current.
				recoverAndDisplayIntro();
			}
		});

		ongletDescr.setControl(pageOngletDescr);

		// Results
		ongletResult=new TabItem(tabFolder,SWT.NONE);
		ongletResult.setText("Result");
		pageOngletResult=new Composite(tabFolder,SWT.NONE);
		pageOngletResult.setLayout(monoColumn);

		resultView=new ResultView(pageOngletResult,SWT.NONE);
		resultView.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		ongletResult.setControl(pageOngletResult);

		parent.pack();

		// Registered last because the callback touches the widgets built above.
		getSite().getPage().addSelectionListener(listener);
	}

	@Override
	public void dispose(){
		// Removed before the widgets go away so that no selection callback reaches disposed
		// controls.
		getSite().getPage().removeSelectionListener(listener);
		tabFolder.dispose();
		projectNameLabel.dispose();
		super.dispose();
	}

	@Override
	public void setFocus(){
		tabFolder.setFocus();
	}

	public void setResult(String result,String compilationStatus){
		resultView.setResult(result,compilationStatus);
	}

	public void setGrade(String grade){
		resultView.setGrade(grade);
	}
	
	public void setIntro(String title,String intro){
		projectNameLabel.setText(title);
		browser.setText(intro);
		// Re-lays out the parent so the wrapping title label gets its new height.
		parent.layout();
	}
	
	public void recoverAndDisplayIntro(){
		try{
			// With no project selected yet, or a deleted one, the view is left unchanged.
			if(project == null || !project.exists()) return;
			// If hasNature throws a CoreException, it is caught below and only printed, so the
			// view keeps its previous content.
			if(project.hasNature(DratevioNature.NATURE_ID)){
				recoverAndDisplayIntro(new RestJsonMoodleClient(project));
			}else{
				// The message goes both to the browser and to the grade line of the results tab.
				setIntro("","Not a Dratevio project");
				setGrade("Not a Dratevio project");
			}
		}catch(CoreException e){
			e.printStackTrace();
		}
	}
	
	public void recoverAndDisplayIntro(RestJsonMoodleClient moodleClient){
		try{
			JsonObject intro=moodleClient.info();
			String introTitle=intro.getString("name","");
			// A missing name gives an empty title, and a missing intro shows this fallback text.
			String introHtml=intro.getString("intro","There was a problem recovering the VPL description.");
			setIntro(introTitle,introHtml);
		}catch(VplException e){
			// The browser renders HTML, so newlines in the error text become line breaks.
			setIntro("",e.toString().replace("\n","<br>"));
		}
	}

	public void showOngletResult(){
		tabFolder.setSelection(ongletResult);
	}

	public void showOngletDescr(){
		tabFolder.setSelection(ongletDescr);
	}

	public void clearResult(){
		// Leaves empty results, a hidden bar and labels, and a placeholder grade.
		resultView.clear();
		setResult("","");
		setGrade("Not yet evaluated...");
	}

}
