/*
 * Timer step: moves the owner's editor one position right between its tick hooks, then repaints.
 */
package app.dialog;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private final TextField2 owner;

    RefreshTask(final TextField2 owner) {
        this.owner = owner;
    }

    public final void run() {
    	owner.beforeTick();
		owner.editor.moveRight();
    	owner.afterTick();
    	owner.repaint();
    }
}
