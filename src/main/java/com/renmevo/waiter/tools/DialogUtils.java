package com.renmevo.waiter.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

// Small dialogs.
public class DialogUtils {

	/**
	 * What a two-button dialog reports; view is the button pressed.
	 */
	public interface OnDialogListener {
		void onOk(View view);

		void onCancel(View view);
	}

	/**
	 * Shows message with an OK and a cancel button and no title. Either button closes the
	 * dialog and tells the listener; backing out of it counts as cancel.
	 */
	public static AlertDialog showHintDialogTwoNoTitle(Context context, String okText, String cancelText,
			String message, final OnDialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onOk(((AlertDialog) dialog).getButton(which));
				}
			}
		});
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancel(((AlertDialog) dialog).getButton(which));
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onCancel(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

}
