/*
 * Outcome callbacks a dialog reports, each given the dialog's type code.
 */
package com.evvotec.cloudcc.dialog;

public interface DialogStatusListener {
	public void onSuccess(int type);
	public void onCancel(int type);
	public void onFailure(int type);
}
