package com.dravivo.workflows;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

/**
 * A workflow user task, backed by its Dravivo object.
 */
public interface UserTask {

    IDravivoObject getDravivoObject();

    /**
     * Open the page associated with this user task.
     */
    void openPage();

    /**
     * Open the page associated with this user task.
     * 
     * @param openAsModalWindow
     *            whether the page should be opened as a modal window
     * @param fullScreenBrowser
     *            whether the page should be displayed in a full screen browser window
     */
    void openPage(boolean openAsModalWindow, boolean fullScreenBrowser);

    /**
     * Finishes the task with the given outcome name.
     */
    void complete(String outcome);

    /**
     * Returns the workflow that owns this task.
     */
    Workflow getWorkflow();

    /**
     * @return The UserTaskCompletionType for this usertask
     */
    UserTaskCompletionType getCompletionType();

    /**
     * @return The unique key for this user task.
     */
    String getKey();
}
