/*
 * Base for pages shown by WaitScreen. It keeps the owning screen and an attached flag guarded by
 * attach and detach, which call overridable hooks. A completion flag signals each change. Task
 * changes from the screen reach subclasses through doTaskChange.
 */
package yo.lib.gl.ui.screen.wait;

import app.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.mp.task.Task2;

public class WaitScreenPage extends Container {
	protected boolean myIsAttached = false;
	protected WaitScreen myScreen;
	public Signal onCompleteChange;
	/**
	 * Pages start complete, so a page that never calls setComplete leaves only the task to decide
	 * screen completion.
	 */
	private boolean myIsComplete = true;
	
	public WaitScreenPage(WaitScreen screen)
	{
		myScreen = screen;
		onCompleteChange = new Signal();
	}
	
	public final void attach()
	{
		// The flag is set only after doAttach, so the hook still sees isAttached false.
		if(myIsAttached) throw new IllegalStateException("Already attached");
		doAttach();
		myIsAttached = true;
	}
	
	public final void detach() {
		// A second detach does nothing, and the flag is cleared before doDetach runs.
		if (!myIsAttached) return;
		myIsAttached = false;
		doDetach();
	}
	
	public boolean isAttached()
	{
		return myIsAttached;
	}
	
	protected void doAttach()
	{
		
	}
	
	protected void doDetach()
	{
		
	}
	
	protected void doTaskChange(Task2 value, Task2 oldTask)
	{
		
	}
	
	public void onTaskChange(Task2 value, Task2 oldTask)
	{
		doTaskChange(value, oldTask);
	}
	
	public boolean isComplete()
	{
		return myIsComplete;
	}
	
	public void setComplete(boolean val)
	{
		if(myIsComplete == val) return;
		myIsComplete = val;
		onCompleteChange.dispatch(null);
	}
	
	public void setBackground(int color)
	{
		
	}
}
